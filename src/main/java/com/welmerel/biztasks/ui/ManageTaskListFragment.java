/*
 * Shows every smart list and task list in one sticky-header list, with smart lists first and task
 * lists grouped under their owner account's title. Three loaders (0 task lists, 1 smart lists, 2
 * accounts) each replace one array, and the adapter reads all three. Each row's color, favorite
 * and remove buttons carry their list as the view tag, and onClick edits that list through
 * ProviderWrapper. Tapping a row opens EditSmartListActivity with the smart list as JSON, or the
 * static getEditDialog for a task list. Other activities can also use getEditDialog to create a
 * task list.
 */
package com.welmerel.biztasks.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.colorpicker.ColorPickerDialog;
import com.welmerel.biztasks.colorpicker.OnColorSetListener;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.model.TaskList;
import com.welmerel.biztasks.widget.AccountSpinnerAdapter;
import com.welmerel.biztasks.widget.ColorView;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ManageTaskListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private LayoutInflater mInflater;

	private ManageTasklistActivity mActivity;
	private TasklistAdapter mListAdapter;

	/**
	 * Row positions 0 to mSmartlists.length - 1 are smart lists, and later positions index
	 * mTasklists offset by that length.
	 */
	private BizTaskList[] mTasklists;
	private SmartTaskList[] mSmartlists;

	private int mCircleSize;
	private Paint mCirclePaint;

	private List<BizAccount> mAccounts;

	/**
	 * Static because getEditDialog is static. It holds the color chosen in whichever edit dialog
	 * last set it.
	 */
	private static int mBgColor;
	private SharedPreferences mPreferences;
	/**
	 * The list that becomes selected when the currently selected list is deleted.
	 */
	private String mAllTasksId;

	/**
	 * Drawable resource ids resolved from the theme, so the favorite icons follow the active
	 * theme.
	 */
	private int mFavoriteOn;
	private int mFavoriteOff;

	/**
	 * Both arrays start empty so the adapter can index them before their loaders deliver.
	 */
	public ManageTaskListFragment() {
		mTasklists = new BizTaskList[0];
		mSmartlists = new SmartTaskList[0];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (ManageTasklistActivity) getActivity();
		mInflater = mActivity.getLayoutInflater();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mAllTasksId = mPreferences.getString("alltaskslistidkey", null);

		TypedValue typedValue = new TypedValue();

		// The same TypedValue is reused; each resolveAttribute call overwrites it before
		// resourceId is read.
		mActivity.getTheme().resolveAttribute(R.attr.favoriteOnIcon, typedValue, true);
		mFavoriteOn = typedValue.resourceId;

		mActivity.getTheme().resolveAttribute(R.attr.favoriteOffIcon, typedValue, true);
		mFavoriteOff = typedValue.resourceId;

		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.managetasklistfragment, null, false);
		mListAdapter = new TasklistAdapter();

		StickyListHeadersListView listView = root.findViewById(android.R.id.list);
		listView.setDrawingListUnderStickyHeader(false);
		listView.setAreHeadersSticky(true);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(this);

		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);

		mCircleSize = getResources().getDimensionPixelSize(R.dimen.imageview_size);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These ids must match the branches in onCreateLoader and onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
		getLoaderManager().initLoader(1, null, this);
		getLoaderManager().initLoader(2, null, this);
	}

	@Override
	public void onClick(View v) {
		// The tag is the TaskList bound to this button in getView.
		final TaskList list = (TaskList) v.getTag();

		int viewId = v.getId();

		if (viewId == R.id.listedit_color) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(
						mActivity,
						list.getColor(),
						new OnColorSetListener() {
							@Override
							public void onColorSet(int newColor, int transparency) {
								list.setColor(newColor);

								if (list instanceof SmartTaskList) {
									ProviderWrapper.updateSmartlist(mActivity, (SmartTaskList) list, true);
								} else {
									// For a task list, the color is saved with the flag that
									// updateTasklist receives as true when the color changed.
									ProviderWrapper.updateTasklist(mActivity, (BizTaskList) list, true, true);
								}
							}
						},
						ColorPickerDialog.LAYOUT_BUTTONS);
				colorDialog.show();

		} else if (viewId == R.id.listedit_fav) {
				// The favorite button is wired only on BizTaskList rows, so the cast below holds.
				// The icon is swapped at once instead of waiting for a reload.
				list.setFavorite(!list.isFavorite());
				int res;
				if (list.isFavorite()) {
					res = mFavoriteOn;
				} else {
					res = mFavoriteOff;
				}
				((ImageButton) v).setImageDrawable(mActivity.getResources().getDrawable(res));
				ProviderWrapper.updateTasklist(mActivity, (BizTaskList) list, false, true);

		} else if (viewId == R.id.listedit_remove) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
				alertDialog.setTitle(R.string.menu_delete);
				alertDialog.setMessage(String.format(getString(R.string.delete_confirm), list.getTitle()));
				alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (list instanceof SmartTaskList) {
							ProviderWrapper.deleteSmartlist(mActivity, (SmartTaskList) list);
						} else {
							ProviderWrapper.deleteTasklist(mActivity, (BizTaskList) list);
						}
						// If the deleted list was the selected one, the selection falls back to
						// mAllTasksId. commit writes synchronously.
						if (mPreferences.getString("selectedlist", "").equals(list.getId())) {
							mPreferences.edit().putString("selectedlist", mAllTasksId).commit();
						}
					}
				});
				alertDialog.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Gson gson = GsonSingleton.get();

		// Example: with 3 smart lists, position 2 opens the third smart list and position 5 opens
		// mTasklists[2].
		if (position < mSmartlists.length) {
			SmartTaskList list = mSmartlists[position];

			Bundle extras = new Bundle();
			extras.putString("smartlisttoedit", gson.toJson(list));

			Intent editSmartlistIntent = new Intent(mActivity, EditSmartListActivity.class);
			editSmartlistIntent.putExtras(extras);
			startActivity(editSmartlistIntent);
		} else {
			BizTaskList list = mTasklists[position - mSmartlists.length];
			getEditDialog(mActivity, list).show();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (id == 0) {
			return ProviderQueryWrapper.getAllTasklistsCursorLoader(mActivity);
		} else if (id == 1) {
			return ProviderQueryWrapper.getAllSmartlistsCursorLoader(mActivity, false);
		} else if (id == 2) {
			return ProviderQueryWrapper.getAccountsLoader(mActivity, null);
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each loader replaces only its own array, and any finished load redraws the whole list.
		if (loader.getId() == 0) {
			mTasklists = ModelCursorTransformer.cursorToTasklists(data);
		} else if (loader.getId() == 1) {
			mSmartlists = ModelCursorTransformer.cursorToSmartlists(data);
		} else if (loader.getId() == 2) {
			// Arrays.asList gives getHeaderView a List for its contains/indexOf lookup.
			mAccounts = Arrays.asList(ModelCursorTransformer.cursorToAccounts(data));
		}

		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	private class TasklistAdapter extends BaseAdapter implements StickyListHeadersAdapter {


		private class TasklistViewHolder {
			ImageButton colorImageView;
			TextView titleText;
			ImageButton favButton;
			ImageButton removeButton;
		}

		@Override
		public int getCount() {
			// The count stays 0 until accounts have loaded, because task-list headers look up
			// account titles in mAccounts.
			if (mAccounts == null) {
				return 0;
			}

			return mTasklists.length + mSmartlists.length;
		}

		@Override
		public Object getItem(int position) {
			if (position < mSmartlists.length) {
				return mSmartlists[position];
			}

			return mTasklists[position - mSmartlists.length];
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Views are inflated once and then reused through the holder stored in the view's
				// tag.
				convertView = mInflater.inflate(R.layout.managetasklistfragment_item, null, false);

				TasklistViewHolder tvh = new TasklistViewHolder();

				tvh.colorImageView = convertView.findViewById(R.id.listedit_color);
				tvh.titleText = convertView.findViewById(R.id.listedit_title);
				tvh.favButton = convertView.findViewById(R.id.listedit_fav);
				tvh.removeButton = convertView.findViewById(R.id.listedit_remove);

				convertView.setTag(tvh);
			}

			TaskList list;

			if (position < mSmartlists.length) {
				list = mSmartlists[position];
			} else {
				list = mTasklists[position - mSmartlists.length];
			}

			TasklistViewHolder tvh = (TasklistViewHolder) convertView.getTag();
			tvh.titleText.setText(list.getTitle());

			// A fresh bitmap is drawn for each bind. Example: mCircleSize 48 draws a circle
			// centered at (24, 24) with radius 24, filling the square.
			Bitmap image = Bitmap.createBitmap(mCircleSize, mCircleSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);

			mCirclePaint.setColor(list.getColor());
			canvas.drawCircle(mCircleSize / 2, mCircleSize / 2, mCircleSize / 2, mCirclePaint);
			tvh.colorImageView.setImageBitmap(image);
			tvh.colorImageView.setTag(list);
			tvh.colorImageView.setOnClickListener(ManageTaskListFragment.this);

			// Smart lists get no favorite button. The tag and listener are cleared so a recycled
			// view cannot act on a previous list.
			if (list instanceof SmartTaskList) {
				tvh.favButton.setVisibility(View.GONE);
				tvh.favButton.setTag(null);
				tvh.favButton.setOnClickListener(null);
			} else {
				tvh.favButton.setVisibility(View.VISIBLE);
				int res;
				if (list.isFavorite()) {
					res = mFavoriteOn;
				} else {
					res = mFavoriteOff;
				}
				tvh.favButton.setImageDrawable(mActivity.getResources().getDrawable(res));
				tvh.favButton.setTag(list);
				tvh.favButton.setOnClickListener(ManageTaskListFragment.this);
			}

			// Default lists cannot be removed, so their remove button is hidden and unwired.
			if (list.isDefaultTasklist()) {
				tvh.removeButton.setVisibility(View.GONE);
				tvh.removeButton.setTag(null);
				tvh.removeButton.setOnClickListener(null);
			} else {
				tvh.removeButton.setVisibility(View.VISIBLE);
				tvh.removeButton.setTag(list);
				tvh.removeButton.setOnClickListener(ManageTaskListFragment.this);
			}

			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView titleView;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.managetasklistfragment_header, parent, false);

				titleView = convertView.findViewById(R.id.text);
				convertView.setTag(titleView);
			} else {
				titleView = (TextView) convertView.getTag();
			}

			if (position < mSmartlists.length) {
				titleView.setText(R.string.smart);
			} else {
				String thisId = mTasklists[position - mSmartlists.length].getOwnerAccount();
				// The probe carries only the owner id, so it is found only if BizAccount.equals
				// matches on that id. If no account matches, the smart-list title is shown.
				BizAccount probe = new BizAccount();
				probe.setId(thisId);
				if (mAccounts.contains(probe)) {
					BizAccount accountWithTitle = mAccounts.get(mAccounts.indexOf(probe));
					titleView.setText(accountWithTitle.getTitle());
				} else {
					titleView.setText(R.string.smart);
				}
			}

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// All smart lists share header id -1, and task lists share a header when their
			// owner-account hashes are equal. Adjacent rows with the same id sit under one header.
			if (position < mSmartlists.length) {
				return -1;
			} else {
				return mTasklists[position - mSmartlists.length].getOwnerAccount().hashCode();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.managetasklistfragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {

			Intent intent = new Intent(mActivity, TaskListActivity.class);
			// CLEAR_TOP brings an existing TaskListActivity to the front and removes activities
			// above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			return true;
		} else if (id == R.id.newtasklist) {
			getEditDialog(mActivity, new BizTaskList()).show();
			return true;
		} else if (id == R.id.newsmartlist) {
			Gson gson = GsonSingleton.get();
			Bundle extras = new Bundle();

			// A new, empty smart list is passed in the same JSON form as an existing one under
			// "smartlisttoedit".
			SmartTaskList smartTaskList = new SmartTaskList();

			extras.putString("smartlisttoedit", gson.toJson(smartTaskList));

			Intent editSmartlistIntent = new Intent(mActivity, EditSmartListActivity.class);
			editSmartlistIntent.putExtras(extras);
			startActivity(editSmartlistIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Builds a create dialog for a list with a null id, or a rename dialog for an existing one.
	 * Accounts are queried synchronously when the dialog is built.
	 */
	public static Dialog getEditDialog(final BaseActivity baseActivity, final BizTaskList list) {

		final BizAccount[] accounts = ModelCursorTransformer.cursorToAccounts(ProviderQueryWrapper.getAccounts(baseActivity, null));
		LayoutInflater inflater = baseActivity.getLayoutInflater();
		View root = inflater.inflate(R.layout.managetasklistfragment_createdialog, null);
		final EditText titleText = root.findViewById(R.id.listedit_title);
		final Spinner accSpinner = root.findViewById(R.id.listedit_account);

		// The account spinner is filled only for new lists. Its adapter uses the same accounts
		// array, so a selected position indexes that array directly.
		if (list.getId() == null) {
			accSpinner.setVisibility(View.VISIBLE);
			AccountSpinnerAdapter adapter = new AccountSpinnerAdapter(baseActivity, accounts, !baseActivity.isThemeLight());
			accSpinner.setAdapter(adapter);
		} else {
			titleText.setText(list.getTitle());
		}

		final ColorView colorPicker = root.findViewById(R.id.listedit_colorpicker);
		// New lists default to holo blue, and existing lists start from their own color.
		mBgColor = baseActivity.getResources().getColor(R.color.color_holo_blue);
		if (list.getId() != null) {
			mBgColor = list.getColor();
		}
		colorPicker.setColor(mBgColor);
		colorPicker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ColorPickerDialog colorDialog = new ColorPickerDialog(baseActivity, mBgColor, new OnColorSetListener() {

					@Override
					public void onColorSet(int newColor, int transparency) {
						mBgColor = newColor;
						colorPicker.setColor(mBgColor);
					}
				}, ColorPickerDialog.LAYOUT_BUTTONS);
				colorDialog.show();
			}
		});

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(baseActivity);
		alertDialog.setView(root);
		alertDialog.setTitle(list.getId() == null ? R.string.menu_newtasklist : R.string.rename);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String title = titleText.getText().toString();

				// An empty title leaves both new and existing lists unchanged. A new list
				// otherwise gets a random UUID, the spinner's account, the chosen color, and
				// favorite off before it is inserted.
				if (list.getId() == null || title.equals("")) {
					if (title.equals("")) {
						//Do nothing, user didnt set a title for the list
					} else {
						list.setId(UUID.randomUUID().toString());
						list.setOwnerAccount(accounts[accSpinner.getSelectedItemPosition()].getId());
						list.setTitle(title);
						list.setColor(mBgColor);
						list.setFavorite(false);

						ProviderWrapper.insertTasklist(baseActivity, list);
					}
				} else {
					// Renaming passes whether the color changed as the third argument of
					// updateTasklist.
					int oldColor = list.getColor();
					list.setTitle(title);
					list.setColor(mBgColor);

					ProviderWrapper.updateTasklist(baseActivity, list, oldColor != mBgColor, true);

				}
				dialog.dismiss();
			}
		});

		alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		return alertDialog.create();
	}
}
