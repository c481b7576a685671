/*
 * Screen that lists the photos and videos already saved in Info.MediaPath, newest first, and lets
 * the user play or delete them one at a time or all together. updateView empties the grid and
 * starts scanFileRunnable on a new thread. The scan builds a sorted list off the UI thread and
 * passes it to runOnUiThread, which swaps it into fileItemList and hides the loading text. The
 * isPause flag links the scan to onPause and onResume, so a result dropped while paused is fetched
 * again on return.
 */
package com.obmevo.file;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tortetec.util.FileItem;
import com.obmevo.BaseActivity;
import com.obmevo.app.R;
import com.obmevo.info.Info;
import com.obmevo.player.MoviePlayerActivity;
import com.obmevo.player.PhotoPlayerActivity;
import com.obmevo.preview.PreviewActivity;
import com.obmevo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalFileActivity extends BaseActivity {
	private static final String TAG = "WCD_APP_FileActivity";

	private ImageButton delAllButton;
	private GridView gridView = null;
	private List<FileItem> fileItemList = new ArrayList<FileItem>();
	/**
	 * Set in onPause and cleared in onResume. A scan that finishes while it is set does not post its
	 * result to the UI, so onResume scans again if the first result never arrived.
	 */
	private volatile boolean isPause = false;
	
	private BaseAdapter baseAdapter = new BaseAdapter() {
		@Override
		public int getCount(){
			return fileItemList.size();
		}
		@Override
		public FileItem getItem(int pos) {
			return fileItemList.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			ViewGroup itemView = (ViewGroup) convertView;
			if(itemView == null) {
				itemView = (ViewGroup) View.inflate(LocalFileActivity.this, R.layout.file_item, null);
			}
			
			final FileItem item = getItem(position);
			ImageView iconImageView = itemView.findViewById(R.id.file_item_icon_view);
			
			// Names ending in .jpg or .jpeg, in any letter case, get the picture icon; .ts and
			// .mp4 files get the video icon.
			if(item.NAME.toLowerCase().endsWith(".jpg") || item.NAME.toLowerCase().endsWith(".jpeg")){
				iconImageView.setImageResource(R.drawable.picture_icon);
			}else{
				iconImageView.setImageResource(R.drawable.video_icon);
			}
			
			TextView titleView = itemView.findViewById(R.id.file_item_title_view);
			titleView.setText(item.NAME);
			TextView infoTextView = itemView.findViewById(R.id.file_item_info_view);
			long fileSize = 0;
			// An unparsable SIZE leaves fileSize at 0, and the size text is then formatted from 0.
			try{
				fileSize = Long.parseLong(item.SIZE);
			}catch(Exception e){
				e.printStackTrace();
				infoTextView.setText(getString(R.string.none));
			}
			String infoText = sizeFormat(fileSize);

			infoTextView.setTextColor(0xa0ffffff);
			View downloadButton = itemView.findViewById(R.id.file_item_download_button);
			// Every listed file is already local, so the button always plays and never downloads.
			downloadButton.setBackgroundResource(R.drawable.video_play);
			
			downloadButton.setTag(R.id.file_item, item);
			downloadButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					FileItem item = (FileItem) v.getTag(R.id.file_item);
					playFile(item);
				}
			});
			infoTextView.setText(infoText);
			
			View deleteButton = itemView.findViewById(R.id.file_item_delete_button);
			deleteButton.setTag(R.id.file_item, item);
			deleteButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					FileItem item = (FileItem) v.getTag(R.id.file_item);
					deleteItem(item);
				}
			});

			return itemView;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file);
		
		delAllButton = findViewById(R.id.flush_button);
		delAllButton.setBackground(null);
		delAllButton.setImageResource(R.drawable.delete);
		delAllButton.setOnClickListener(delAllOnClickListener);
		
		TextView titleTextView = findViewById(R.id.title_view);
		titleTextView.setText(R.string.file_manager);
		View backView = findViewById(R.id.back_button);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoBack();
			}
		});
		gridView = findViewById(R.id.file_grid_view);
		gridView.setAdapter(baseAdapter);
		TextView filePathView = findViewById(R.id.file_path_view);
		filePathView.setText(getString(R.string.media_path) + Info.MediaPath);
		// Cleared before the first scan so that scan is allowed to post its result.
		isPause = false;
		updateView();
	}
	
	@Override
	protected void onPause() {
		isPause = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is read before clearing it; the first onResume after onCreate sees false and
		// does not start a second scan.
		boolean wasPaused = isPause;
		isPause = false;
		if(wasPaused && findViewById(R.id.file_loading_text).getVisibility() == View.VISIBLE){
			updateView();
		}
	}
	
	private View.OnClickListener delAllOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(LocalFileActivity.this);
			dialog.setTitle(R.string.delete_all_tip);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The background thread works on a copy because fileItemList is cleared right
					// after on the UI thread; delete results are not checked and the grid empties
					// regardless.
					final ArrayList<FileItem> toDelete = new ArrayList<FileItem>(fileItemList);
					new Thread(){
						@Override
						public void run() {
							for(FileItem item : toDelete){
								File f = new File(item.FPATH);
								f.delete();
							}
						}
					}.start();
					
					for (FileItem item : fileItemList) {
						if (item.bitmap != null && !item.bitmap.isRecycled()) {
							item.bitmap.recycle();
						}
					}
					fileItemList.clear();
					baseAdapter.notifyDataSetChanged();

					Toast.makeText(LocalFileActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
				}
			});
			dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dd, int which) {
					dd.dismiss();
				}
			});
			dialog.create().show();
		}
	};
	private void deleteItem(final FileItem file){
		AlertDialog.Builder dialog = new AlertDialog.Builder(LocalFileActivity.this);
		dialog.setTitle(R.string.delete_tip);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dd, int which) {
				AlertDialog ad = (AlertDialog) dd;
				FileItem file = (FileItem) ad.getButton(AlertDialog.BUTTON_POSITIVE).getTag(R.id.file_item);
				try{
					// The file is addressed as Info.MediaPath plus NAME; a failed delete returns
					// early, keeping the row and skipping the toast, while a file already gone
					// still has its row removed.
					File f = new File(Info.MediaPath + file.NAME);
					if(f.exists() && ! f.delete()){
						Log.e(TAG, "Del file fail! " + f.getPath());
						return;
					}
				}catch(Exception ee){
					ee.printStackTrace();
				}
				fileItemList.remove(file);
				baseAdapter.notifyDataSetChanged();
				Toast.makeText(LocalFileActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dd, int which) {
				dd.dismiss();
			}
		});
		AlertDialog ad = dialog.create();
		ad.show();
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setTag(R.id.file_item, file);
	}
	private void updateView() {
		// The list is emptied first; the scan's result replaces it on the UI thread.
		fileItemList.clear();
		baseAdapter.notifyDataSetChanged();
		new Thread(scanFileRunnable).start();
	}
	private Runnable scanFileRunnable = new Runnable(){
		public void run(){
			// The scan fills its own list, so the adapter's list changes only on the UI thread.
			final List<FileItem> scanned = new ArrayList<FileItem>();
			File d = new File(Info.MediaPath);
			File[] files = d.listFiles();
			if(files != null){
				for(File f : files){
					// Suffixes are matched case-sensitively, so a name such as CLIP.MP4 is not
					// listed; directories and other types are skipped.
					if(f != null && ! f.isDirectory() && (
							f.getName().endsWith(".ts") || 
							f.getName().endsWith(".mp4") || 
							f.getName().endsWith(".jpg") || 
							f.getName().endsWith(".jpeg")
							)){
						// The length is stored as decimal text because getView parses SIZE back
						// with Long.parseLong.
						FileItem item = new FileItem(f.getName(), f.getAbsolutePath(), "" + f.length(), "", "", "");
						item.modifyTime = f.lastModified();
						scanned.add(item);
					}
				}
			}
			// newest first
			Collections.sort(scanned, new Comparator<FileItem>() {
				@Override
				public int compare(FileItem a, FileItem b) {
					// Explicit comparisons avoid the overflow that subtracting two long times and
					// narrowing to int could cause; equal times keep scan order, since the sort is
					// stable.
					if(a.modifyTime > b.modifyTime) return -1;
					if(a.modifyTime == b.modifyTime) return 0;
					return 1;
				}
			});
			// The check runs after the scan and sort, so a pause during the scan drops the whole
			// result.
			if(isPause){
				return;
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The loading text is hidden only here, so it stays visible if the scan
					// finishes while paused, until onResume scans again.
					fileItemList.clear();
					fileItemList.addAll(scanned);
					findViewById(R.id.file_loading_text).setVisibility(View.GONE);
					baseAdapter.notifyDataSetChanged();
				}
			});
			
		}
	};
	
	private void playFile(FileItem item) {
		Log.i(TAG, "play file: " + item.NAME);
		// Photos go to PhotoPlayerActivity with the absolute path from the scan; .mp4, .mov and
		// .ts go to MoviePlayerActivity with Info.MediaPath plus NAME.
		if(item.NAME.toLowerCase().endsWith(".jpg") || item.NAME.toLowerCase().endsWith(".jpeg")){
			Intent intent = new Intent();
			intent.setClass(this, PhotoPlayerActivity.class);
			intent.putExtra("file", item.FPATH);
			intent.putExtra("name", item.NAME);
			startActivity(intent);
		}else if(item.NAME.toLowerCase().endsWith(".mp4") || item.NAME.toLowerCase().endsWith(".mov") || item.NAME.toLowerCase().endsWith(".ts")){
			Intent intent = new Intent();
			intent.setClass(this, MoviePlayerActivity.class);
			intent.putExtra("file", Info.MediaPath + item.NAME);
			intent.putExtra("name", item.NAME);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		gotoBack();
	}
	
	/**
	 * Back, including the hardware key, always starts PreviewActivity and finishes this screen.
	 */
	private void gotoBack() {
		Intent intent = new Intent();
		intent.setClass(this, PreviewActivity.class);
		startActivity(intent);
		finish();
	}
}
