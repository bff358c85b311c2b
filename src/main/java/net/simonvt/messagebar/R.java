package net.simonvt.messagebar;

public final class R {
	private R() {
	}

	public static final class drawable {

		public static int mb__item_background_holo_dark = 0x7f070138;

		public static int mb__list_focused_holo = 0x7f070139;

		public static int mb__list_longpressed_holo = 0x7f07013a;

		public static int mb__list_pressed_holo_dark = 0x7f07013b;

		public static int mb__list_selector_background_transition_holo_dark = 0x7f07013c;

		public static int mb__list_selector_disabled_holo_dark = 0x7f07013d;

		public static int mb__messagebar_background = 0x7f07013e;

		public static int mb__messagebar_divider = 0x7f07013f;

		private drawable() {
		}
	}

	public static final class id {

		public static int mbButton = 0x7f0800c8;

		public static int mbContainer = 0x7f0800c9;

		public static int mbMessage = 0x7f0800ca;

		private id() {
		}
	}

	public static final class layout {

		public static int mb__messagebar = 0x7f0a0040;

		private layout() {
		}
	}

	public static final class style {
		public static int MessageBar = 0x7f0e00bf;
		public static int MessageBar_Button = 0x7f0e00c0;

		public static int MessageBar_Container = 0x7f0e00c1;

		public static int MessageBar_Message = 0x7f0e00c2;

		private style() {
		}
	}

	public static final class attr {

		public static int messageBarButtonStyle = 0x7f0300d1;

		public static int messageBarContainerStyle = 0x7f0300d2;

		public static int messageBarTextStyle = 0x7f0300d3;

		private attr() {
		}
	}
}
