/*
 * Backs a list of audio downloads. Each DownloadParams in the list becomes one row showing its
 * selection state, thumbnail, title and duration, plus either the completed details or the
 * in-progress panel. getView inflates or reuses a row, caches its child views in a ViewHolder and
 * passes it to initView, which binds the data and wires the play button and the overflow menu.
 * Menu choices go to helpers that open dialogs, launch share or playback intents, or call into
 * HomeActivity, so the adapter's Context must be that activity. Deletions change the same list the
 * adapter reads, save it through StateSaveActivity, then refresh the rows.
 */
package com.fenrelor.video.downloader.Adapter;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrelor.video.downloader.R;
import com.fenrelor.video.downloader.SharedPreferences.StateSaveActivity;
import com.fenrelor.video.downloader.Util.DownloadParams;
import com.fenrelor.video.downloader.View.HomeActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.youngtr.numberprogressbar.NumberProgressBar;

import java.io.File;
import java.util.ArrayList;

public class DownloadAudioAdapter extends BaseAdapter{
    /**
     * Used to inflate rows, read resources and start activities, and cast to HomeActivity by two
     * menu helpers.
     */
    Context context;
    /**
     * The rows' backing list. getCount, initView and the delete dialog all read it by index, so a
     * position is only valid while this list is unchanged.
     */
    private ArrayList<DownloadParams> downloadParamsArrayList;
    private int lastPosition = -1;
    public DownloadAudioAdapter(Context context, ArrayList<DownloadParams> downloadParamsArrayList){
        this.context = context;
        this.downloadParamsArrayList = downloadParamsArrayList;
    }

    @Override
    public int getCount() {
        return downloadParamsArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the DownloadParams at it; code that needs the item must
        // index getData().
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the live field, so removals made through it change what the rows show once
     * notifyDataSetChanged runs.
     */
    public ArrayList<DownloadParams> getData() {
        return downloadParamsArrayList;
    }

    /**
     * Only swaps the reference; the caller must still call notifyDataSetChanged for the rows to
     * show the new list.
     */
    public void setData(ArrayList<DownloadParams> downloadParamsArrayList) {
        this.downloadParamsArrayList = downloadParamsArrayList;
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated and kept as the row's
     * tag, so recycled rows skip findViewById.
     */
    public class ViewHolder{
        public LinearLayout downloadlistItemLayout;
        public TextView durationTextView;
        public TextView downloadTitle;
        public RelativeLayout downloadCheckedLayout;
        public LinearLayout completedLayout;
        public LinearLayout uncompletedLayout;
        public TextView speedTextView;
        public TextView currentSizeTextView;
        public TextView fileTypeTextView;
        public TextView totalFileSizeTextView;
        public NumberProgressBar progressBar;
        public Button moreImageView;
        public Button playImageView;
        public ImageView thumbnailImageView;
        public RelativeLayout downloadCompleteStatusLayout;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // A null convertView means no row is free for reuse, so a new one is inflated with
        // attachToRoot false, because the list attaches it itself.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.download_download_list_item_layout, parent, false);
            viewHolder.downloadlistItemLayout = convertView.findViewById(R.id.download_list_item_layout);
            viewHolder.thumbnailImageView = convertView.findViewById(R.id.download_list_item_thumbnail);
            viewHolder.downloadCompleteStatusLayout = convertView.findViewById(R.id.download_complete_status_layout);
            viewHolder.downloadCheckedLayout = convertView.findViewById(R.id.download_list_item_checked);
            viewHolder.durationTextView = convertView.findViewById(R.id.download_list_item_duration);
            viewHolder.downloadTitle = convertView.findViewById(R.id.download_list_item_title);
            viewHolder.completedLayout = convertView.findViewById(R.id.download_list_item_completed_layout);
            viewHolder.uncompletedLayout = convertView.findViewById(R.id.download_list_item_uncompleted_layout);
            viewHolder.fileTypeTextView = convertView.findViewById(R.id.download_list_item_type);
            viewHolder.totalFileSizeTextView = convertView.findViewById(R.id.download_list_item_size);
            viewHolder.progressBar = convertView.findViewById(R.id.download_list_item_progress_circle);
            viewHolder.speedTextView = convertView.findViewById(R.id.download_speed_textview);
            viewHolder.currentSizeTextView = convertView.findViewById(R.id.download_size_textview);
            viewHolder.moreImageView = convertView.findViewById(R.id.download_list_item_more_imageview);
            viewHolder.playImageView = convertView.findViewById(R.id.download_list_item_play_imageview);
            convertView.setTag(viewHolder);
        } else {
            // A reused row already carries the holder that was set as its tag when it was
            // inflated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        initView(viewHolder, position);
        // The slide-in animation runs on every bind, including recycled rows while scrolling, not
        // only when a row first appears.
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        convertView.startAnimation(animation);
        return convertView;
    }

    /**
     * Binds the item at position into the holder's views. Visual state is set in both branches and
     * the listeners are replaced on each call, because a recycled row still holds the previous
     * item's state and listeners.
     */
    protected void initView(final ViewHolder viewHolder, final int position) {
        final DownloadParams item = downloadParamsArrayList.get(position);
        if (item.isSelected()) {
            viewHolder.downloadlistItemLayout.setBackgroundColor(context.getResources().getColor(R.color.middle_gray));
            viewHolder.downloadCheckedLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.downloadlistItemLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent_white));
            viewHolder.downloadCheckedLayout.setVisibility(View.GONE);
        }
        // The thumbnail becomes the view's background once the bitmap arrives. While loading or on
        // failure nothing is set, so a recycled row keeps the previous item's thumbnail until
        // then.
        Picasso.with(context).load(item.getThumbnail()).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                viewHolder.thumbnailImageView.setBackground(new BitmapDrawable(bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
        viewHolder.durationTextView.setText(item.getDuration());
        viewHolder.downloadTitle.setText(item.getTitle());
        viewHolder.playImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is dirPath joined directly to filePath. If no file exists there, the
                // click does nothing.
                File file = new File(item.getDirPath() + item.getFilePath());
                if (file.exists()) {
                    // Reset the VM policy so a file:// Uri can be handed to another app
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (item.getFileType().equals("video")) {
                        intent.setDataAndType(Uri.fromFile(file), "video/*");
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), "audio/*");
                    }
                    try {
                        // The chooser lets the user pick a player. If no app matches, the
                        // exception message is shown in a snackbar anchored to the play button.
                        context.startActivity(Intent.createChooser(intent, HomeActivity.getInstance().getResources().getString(R.string.complete_action_using)));
                    } catch (ActivityNotFoundException e) {
                        showSnackBar(viewHolder.playImageView, e.getMessage());
                    }
                }
            }
        });
        viewHolder.moreImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each click, anchored to the tapped button and filled
                // from the completed-download menu.
                PopupMenu popupMenu = new PopupMenu(context, view);
                popupMenu.getMenuInflater().inflate(R.menu.download_complete_more_items, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Each handled item returns true to mark the click consumed, and unknown
                        // ids return false. The two delete entries differ only in whether the file
                        // on disk is removed as well.
                        switch (menuItem.getItemId()) {
                            case R.id.download_complete_more_download_othersolution:
                                downloadOtherSolution(item);
                                return true;
                            case R.id.download_complete_more_website:
                                gotoWebSite(item);
                                return true;
                            case R.id.download_complete_more_location:
                                showLocation(item);
                                return true;
                            case R.id.download_complete_more_share:
                                shareDownloadItem(item);
                                return true;
                            case R.id.download_complete_delete_file:
                                // position is the value captured when this row was last bound.
                                // After a removal, notifyDataSetChanged rebinds the rows, so their
                                // listeners pick up the shifted positions.
                                deleteDownloadItem(position, true);
                                return true;
                            case R.id.download_complete_delete_history:
                                deleteDownloadItem(position, false);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            }
        });
        // Both branches set which views show, so a recycled row never keeps its last item's.
        if(item.isCompleted()) {
            viewHolder.completedLayout.setVisibility(View.VISIBLE);
            viewHolder.uncompletedLayout.setVisibility(View.GONE);
            // Only completed items show type and size. The label puts a prefix before the
            // extension, e.g. extension mp3 gives "Audio : mp3".
            viewHolder.fileTypeTextView.setText("Audio : " + item.getFileExtension());
            viewHolder.totalFileSizeTextView.setText(item.getFileSize());
        } else {
            viewHolder.completedLayout.setVisibility(View.GONE);
            viewHolder.uncompletedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows message with an OK action whose listener does nothing, so tapping it only closes the
     * bar. The action text is red, and the message text is yellow, found through the support
     * library's snackbar_text id.
     */
    private void showSnackBar(View view, String message){
        Snackbar snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_LONG)
                .setAction(HomeActivity.getInstance().getResources().getString(R.string.alert_box_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

        snackbar.setActionTextColor(Color.RED);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.YELLOW);
        snackbar.show();
    }
    /**
     * Asks for confirmation before removing the entry at position. With isFile true, the file at
     * dirPath plus filePath is deleted first; with false, only the list entry goes and the file
     * stays on disk.
     */
    private void deleteDownloadItem(final int position, final boolean isFile){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(HomeActivity.getInstance().getResources().getString(R.string.alert_box_delete));
        alertDialog.setMessage(HomeActivity.getInstance().getResources().getString(R.string.alert_box_confirm_delete));
        // No only dismisses the dialog, leaving both the list and the disk untouched.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, HomeActivity.getInstance().getResources().getString(R.string.alert_box_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, HomeActivity.getInstance().getResources().getString(R.string.alert_box_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<DownloadParams> downloadParamsArrayList = getData();
                        if (downloadParamsArrayList == null) {
                            downloadParamsArrayList = new ArrayList<DownloadParams>();
                        }
                        if (isFile) {
                            File fdelete = new File(downloadParamsArrayList.get(position).getDirPath() + downloadParamsArrayList.get(position).getFilePath());
                            // If the file is already gone, the entry is still removed from the
                            // list.
                            if (fdelete.exists()) {
                                // A failed delete keeps the entry, so the list still tracks the
                                // file that stays on disk.
                                if (fdelete.delete()) {
                                    System.out.println("file Deleted :");
                                } else {
                                    System.out.println("file not Deleted :");
                                    return;
                                }
                            }
                        }
                        // Removal, saving and refresh run in this order so the stored list and the
                        // rows match; without saveData the stored list would still hold the
                        // removed entry.
                        getData().remove(position);
                        saveData();
                        // Reassigns the same list reference; the visible refresh comes from
                        // notifyDataSetChanged.
                        setData(getData());
                        notifyDataSetChanged();
                    }
                });
        alertDialog.show();
    }
    /**
     * Stores the list that the rows show.
     */
    protected void saveData() {
        // Writes the whole current list through StateSaveActivity's audio writer;
        // deleteDownloadItem calls this after each removal.
        StateSaveActivity.writeAudioDownloadParams(context, getData());
    }
    /**
     * Shares the item's site URL as plain text, not the file itself. Any exception while building
     * or launching the chooser is caught, and the method returns without showing anything.
     */
    private void shareDownloadItem(DownloadParams item){
        try
        {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Video URL");
            // The text is a newline, the share_message string and two newlines, followed by the
            // site URL.
            String sAux = "\n"+HomeActivity.getInstance().getResources().getString(R.string.share_message)+"\n\n";
            sAux = sAux + item.getSiteURL();
            i.putExtra(android.content.Intent.EXTRA_TEXT, sAux);
            context.startActivity(Intent.createChooser(i, HomeActivity.getInstance().getResources().getString(R.string.video_share)));
        }
        catch(Exception e)
        {
        }
    }
    /**
     * Casts context to HomeActivity and lets it handle the item; a Context of any other type
     * throws ClassCastException here.
     */
    private void downloadOtherSolution(DownloadParams item){
        ((HomeActivity)context).downloadOtherSolution(item);
    }

    /**
     * Has the same HomeActivity cast as downloadOtherSolution, so it has the same requirement on
     * context.
     */
    private void gotoWebSite(DownloadParams item){
        ((HomeActivity)context).gotoWebsite(item);
    }

    /**
     * Shows the path as dirPath, a slash, then filePath. OK closes the dialog, and Copy puts that
     * same path on the clipboard.
     */
    private void showLocation(final DownloadParams item){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(HomeActivity.getInstance().getResources().getString(R.string.alert_box_location));
        alertDialog.setMessage(item.getDirPath()+"/"+item.getFilePath());
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, HomeActivity.getInstance().getResources().getString(R.string.alert_box_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, HomeActivity.getInstance().getResources().getString(R.string.alert_box_copy),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Only the path text is what a paste returns; the fixed label just
                        // describes the clip.
                        ClipData clip = ClipData.newPlainText("Video File Location", item.getDirPath()+"/"+item.getFilePath());
                        clipboard.setPrimaryClip(clip);
                    }
                });
        alertDialog.show();
    }
}
