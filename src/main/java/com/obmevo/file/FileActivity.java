/*
 * Screen that lists the media files reported by the connected device in a grid and lets the user
 * download, open or delete each one. A GetFileList request sent from updateView fills fileItemList
 * and fileItemMap in onDeviceResultChange. Both hold the same FileItem objects: the list orders
 * the grid, and the map finds an item by NAME when progress or thumbnail callbacks arrive. Each
 * item's percent field carries download state between these callbacks and getView: -1 for no local
 * copy, up to 100 for a complete one. Progress, download and thumbnail callbacks redraw through
 * handler message 1, which merges them into at most one redraw per second.
 */
package com.obmevo.file;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.tortetec.util.FileItem;
import com.tortetec.util.Util;
import com.obmevo.BaseActivity;
import com.obmevo.app.R;
import com.obmevo.info.Info;
import com.obmevo.player.MoviePlayerActivity;
import com.obmevo.preview.PreviewActivity;
import com.obmevo.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FileActivity extends BaseActivity {
	private static final String TAG = "WCD_APP_FileActivity";

	private ImageButton delAllButton;
	private GridView gridView = null;
	/**
	 * Rows of the grid in the order the device reported them; emptied by updateView and by
	 * delete-all, and appended to when a file list arrives.
	 */
	private List<FileItem> fileItemList = new ArrayList<FileItem>();
	/**
	 * Same items keyed by NAME, so callbacks that carry only a name can find their row; a repeated
	 * NAME leaves only the last such item in the map.
	 */
	private HashMap<String, FileItem> fileItemMap = new HashMap<String, FileItem>();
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
			// A recycled row is reused as is, so the icon, texts, colours, tags and listeners
			// below are set again for the new item.
			ViewGroup itemView = (ViewGroup) convertView;
			if(itemView == null) {
				itemView = (ViewGroup) View.inflate(FileActivity.this, R.layout.file_item, null);
			}
			
			final FileItem item = getItem(position);
			ImageView iconImageView = itemView.findViewById(R.id.file_item_icon_view);
			
			// Only names ending in .jpg, in any letter case, get the picture icon; anything else,
			// .jpeg included, shows the video icon until a thumbnail replaces it.
			if(item.NAME.toLowerCase().endsWith(".jpg")){
				iconImageView.setImageResource(R.drawable.picture_icon);
			}else{
				iconImageView.setImageResource(R.drawable.video_icon);
			}
			
			TextView titleView = itemView.findViewById(R.id.file_item_title_view);
			titleView.setText(item.NAME);
			TextView infoTextView = itemView.findViewById(R.id.file_item_info_view);
			long fileSize = 0;
			// An unparsable SIZE leaves fileSize at 0, so the downloaded check below then passes
			// only for an empty local file.
			try{
				fileSize = Long.parseLong(item.SIZE);
			}catch(Exception e){
				e.printStackTrace();
				infoTextView.setText(getString(R.string.none));
			}
			String infoText = sizeFormat(fileSize);

			// White at alpha 160 of 255.
			infoTextView.setTextColor(0xa0ffffff);
			View downloadButton = itemView.findViewById(R.id.file_item_download_button);
			File f = new File(Info.MediaPath + "/" + item.NAME);
			boolean isFileDownloaded = false;
			// A local copy counts as downloaded only when its length equals the size the device
			// reported; a partial file of 512 of 2048 bytes takes the not-downloaded branch.
			if(f.exists() && f.length() == fileSize) { 
				isFileDownloaded = true;
			}
			// The flag and the item travel as tags on the button because the click listener reads
			// them from the clicked view, which may be a recycled row.
			downloadButton.setTag(R.id.is_file_download, isFileDownloaded);
			
			downloadButton.setTag(R.id.file_item, item);
			Log.i(TAG, "file " + item.NAME + " percent: " + item.percent);
			if(isFileDownloaded){
				// Forcing percent to 100 lets the thumbnail branch below treat a complete file
				// found on disk like one just downloaded.
				item.percent = 100;
				infoTextView.setTextColor(0xa000ff00);
				downloadButton.setBackgroundResource(R.drawable.video_play);
			}else{
				if(item.percent > 0){
					// Partial progress replaces the size text, e.g. percent 25.0 shows as 25.00%
					// in yellow.
					infoText = String.format(Locale.getDefault(), "%.2f%s", item.percent, "%");
					infoTextView.setTextColor(0xffffff00);
				}
				downloadButton.setBackgroundResource(R.drawable.down);
			}

			downloadButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					FileItem item = (FileItem) v.getTag(R.id.file_item);
					boolean isFileDownload = (boolean) v.getTag(R.id.is_file_download);
					if(isFileDownload) {
						playFile(item);
					}else{
						downloadFile(item);
					}
				}
			});
			infoTextView.setText(String.format(Locale.getDefault(), "%s | %s", item.TIME, infoText));
			
			View deleteButton = itemView.findViewById(R.id.file_item_delete_button);
			deleteButton.setTag(R.id.file_item, item);
			deleteButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					FileItem item = (FileItem) v.getTag(R.id.file_item);
					deleteItem(item);
				}
			});

			// Thumbnails are shown only for complete items: a cached, unrecycled bitmap is reused,
			// otherwise a fetch is requested and onDeviceResultChange stores the result on the
			// item.
			if (item.percent > 99){
				if(item.bitmap != null && !item.bitmap.isRecycled()){
					iconImageView.setBackground(null);
					iconImageView.setImageBitmap(item.bitmap);
				}else{
					item.bitmap = null;
					exec(DeviceCmd.GetThumbnailImageFromURL, getDownloadUrl(item.FPATH), item.NAME);
				}
			}
			
			return itemView;
		}
	};
	private String[] deleteSelectArray = null;
	/**
	 * The dialog writes the user's checks into this array, so the last remote-delete choice is
	 * preselected the next time deleteItem opens.
	 */
	private boolean[] deleteSelectStateArray = new boolean[1];
	/**
	 * Message 1 only redraws the grid; callers post it 1000 ms later and only when none is
	 * pending, so a burst of progress updates causes one redraw.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 1:
				baseAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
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
		// Rows appear only when the GetFileList result arrives in onDeviceResultChange.
		updateView();
		exec(DeviceCmd.ChangeMode, "2");
	}
	private View.OnClickListener delAllOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileActivity.this);
			dialog.setTitle(R.string.delete_tip);
			dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dd, int which) {
					// Only the device-wide delete is sent; local copies in Info.MediaPath stay on
					// disk, while the lists are emptied at once without waiting for a result.
					exec(DeviceCmd.DelAllDeviceFile);
					for(FileItem item : fileItemList){
						if(item.bitmap != null && !item.bitmap.isRecycled()){
							item.bitmap.recycle();
						}
					}
					fileItemList.clear();
					fileItemMap.clear();
					baseAdapter.notifyDataSetChanged();
					Toast.makeText(FileActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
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
		// The option label is built once; the checked state starts true and afterwards keeps the
		// user's last choice.
		if(deleteSelectArray == null){
			deleteSelectArray = new String[1];
			deleteSelectArray[0] = getString(R.string.check_delete_remote_file);
			deleteSelectStateArray[0] = true;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(FileActivity.this);
		dialog.setTitle(R.string.delete_tip);
		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dd, int which) {
				AlertDialog ad = (AlertDialog) dd;
				// The item and remote flag are read back from tags that were set on the positive
				// button after show().
				FileItem file = (FileItem) ad.getButton(AlertDialog.BUTTON_POSITIVE).getTag(R.id.file_item);
				boolean isDeleteRemote = (boolean) ad.getButton(AlertDialog.BUTTON_POSITIVE).getTag(R.id.is_delete_remote);
				try{
					File f = new File(Info.MediaPath + file.NAME);
					// The local copy is removed only if its canonical path lies inside
					// Info.MediaPath; a refused path or failed delete is only logged and the rest
					// still runs.
					if(!isInMediaPath(f.getPath())){
						Log.e(TAG, "Del file outside media path: " + f.getPath());
					}else if(f.exists() && ! f.delete()){
						Log.e(TAG, "Del file fail! " + f.getPath());
					}
				}catch(Exception ee){
					ee.printStackTrace();
				}
				// With the remote copy kept, percent -1 leaves the row in place showing the
				// download icon again.
				file.percent = -1;
				// Remote delete drops the row from both collections and asks the device to delete
				// the file at its download URL.
				if(isDeleteRemote){
					fileItemList.remove(file);
					fileItemMap.remove(file.NAME);
					exec(DeviceCmd.DelFileFromUrl, getDownloadUrl(file.FPATH));
				}
				baseAdapter.notifyDataSetChanged();
				Toast.makeText(FileActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
			}
		});
		dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dd, int which) {
				dd.dismiss();
			}
		});
		// The remote-delete checkbox is offered only when the item has a local percent. Otherwise
		// only the device holds the file, so the delete is remote whatever the box last held.
		if(file.percent >= 0){
			dialog.setMultiChoiceItems(deleteSelectArray, deleteSelectStateArray, new DialogInterface.OnMultiChoiceClickListener(){
				@Override
				public void onClick(DialogInterface dd, int which, boolean isChecked) {
					AlertDialog ad = (AlertDialog) dd;
					ad.getButton(AlertDialog.BUTTON_POSITIVE).setTag(R.id.is_delete_remote, isChecked);
				}
			});
		}
		// Dialog buttons exist only once the dialog is shown, hence the tags are attached after
		// show().
		AlertDialog ad = dialog.create();
		ad.show();
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setTag(R.id.file_item, file);
		// The tag needs this starting value because the checkbox listener updates it only when the
		// box is toggled.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setTag(R.id.is_delete_remote, file.percent < 0 || deleteSelectStateArray[0]);
	}
	private void updateView() {
		fileItemList.clear();
		fileItemMap.clear();
		baseAdapter.notifyDataSetChanged();
		exec(DeviceCmd.GetFileList);
	}
	@Override
	protected void onDeviceResultChange(DeviceResult r) {
		super.onDeviceResultChange(r);
		if(r.cmd == DeviceCmd.GetFileList){
			// An empty or missing list still falls through to the redraw, leaving the grid empty.
			if(r.fileList != null && r.fileList.getFileItemList() != null && r.fileList.getFileItemList().size() > 0){
				for(FileItem file : r.fileList.getFileItemList()){
					Log.i(TAG, "===" + file);
				}
				fileItemList.addAll(r.fileList.getFileItemList());
				// download progress derived from the local copy of each file
				for(final FileItem item: fileItemList){
					// percent stays -1 when there is no local file or SIZE does not parse;
					// otherwise it is the local length as a share of SIZE, e.g. 1024 of 4096 bytes
					// gives 25.0.
					item.percent = -1;
					try{
						File file = new File(Info.MediaPath + "/" + item.NAME);
						if(file.exists()){
							item.percent = file.length() * 100.0f / Long.parseLong(item.SIZE);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					fileItemMap.put(item.NAME, item);
				}
			}
			
			baseAdapter.notifyDataSetChanged();
			baseAdapter.notifyDataSetInvalidated();
		}else if(r.cmd == DeviceCmd.DownloadMedia) {
			// Only the exact result text success counts; any other result deletes the file named
			// by r.param.strArg2.
			if("success".equals(r.result)){
				Toast.makeText(this, R.string.download_success, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.download_failure, Toast.LENGTH_SHORT).show();
				try{
					File file = new File(r.param.strArg2);
					if(file.exists()){
						file.delete();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			if(!handler.hasMessages(1)){
				handler.sendEmptyMessageDelayed(1, 1000); 
			}
		}else if(r.cmd == DeviceCmd.GetThumbnailImageFromURL) {
			// The result is matched to a row through r.param.strArg2 against the NAME keys; a
			// result for an item no longer in the map, for example after a remote delete, is
			// dropped.
			FileItem item = fileItemMap.get(r.param.strArg2);
			if(item == null){
				return;
			}
			if(r.thumbnailImageFromURL != null){
				item.bitmap = r.thumbnailImageFromURL;
				if(!handler.hasMessages(1)){
					handler.sendEmptyMessageDelayed(1, 1000); 
				}
			}
		}
	}
	private String getDownloadUrl(String FPATH){
		return FPATH.replace("A:", "http://" + Util.getDeciceIP()).replace("\\", "/");
	}
	private static boolean isInMediaPath(String path){
		try{
			// Canonical paths resolve .. segments and links, and the base gets a trailing
			// separator so a sibling such as /media2/x does not pass as inside /media; an
			// IOException counts as outside.
			String base = new File(Info.MediaPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}
	private void downloadFile(FileItem item) {
		String url = getDownloadUrl(item.FPATH);
		String path = Info.MediaPath + item.NAME;
		// A NAME that climbs out of the media directory, such as one containing ../, is refused
		// before any command is sent.
		if(!isInMediaPath(path)){
			Log.e(TAG, "Download path outside media path: " + path);
			Toast.makeText(this, R.string.download_failure, Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, String.format(Locale.getDefault(), "%s %s", getString(R.string.download_prepare), item.NAME), Toast.LENGTH_SHORT).show();

		// The outcome comes back in onDeviceResultChange under DownloadMedia, and progress through
		// onDownloadFileProgress.
		exec(DeviceCmd.DownloadMedia, url, path, item.NAME);
	}

	
	@Override
	protected void onDownloadFileProgress(String path, String name, float percent) {
		super.onDownloadFileProgress(path, name, percent);
		// Progress for a name missing from fileItemMap, such as a file removed since the download
		// began, is ignored.
		FileItem item = fileItemMap.get(name);
		if(item == null){
			return;
		}
		item.percent = percent;
		if(!handler.hasMessages(1)){
			handler.sendEmptyMessageDelayed(1, 1000);
			Log.i(TAG, "send...");
		}
	}
	
	private void playFile(FileItem item) {
		Log.i(TAG, "play file: " + item.NAME);
		// Images open in an external viewer, .mp4 and .mov in MoviePlayerActivity with the local
		// path; any other suffix does nothing.
		if(item.NAME.toLowerCase().endsWith(".jpg") || item.NAME.toLowerCase().endsWith(".jpeg")){
			Intent intent = new Intent("android.intent.action.VIEW");
			// The viewer gets a content URI from the app's file provider, and the grant to read it.
			intent.setDataAndType(FileProvider.getUriForFile(this, "com.obmevo.app.provider", new File(Info.MediaPath + item.NAME)), "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}else if(item.NAME.toLowerCase().endsWith(".mp4") || item.NAME.toLowerCase().endsWith(".mov")){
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
