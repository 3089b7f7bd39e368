/*
 * Carries out a tapped action bar item for the show set through setShow, or for the current
 * station in the case of the webcam. GetInTouch opens the show's contact URI, Share sends its name
 * and stream URL through a chooser, and Download passes the show to the download manager. Webcam
 * opens WebActivity on the station's webcam URL.
 */
package com.sollavo.v2.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sollavo.core.clients.ShowsDownloadManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.activities.WebActivity;
import com.sollavo.v2.view.KissActionBar;
import com.bralevio.v2.rc.R;

/**
 * Does the work of the action bar's items for the show set last.
 */
public class ActionBarListener {
    private final Activity mActivity;
    private ShowModel mShow;

    public ActionBarListener(Activity activity) {
        mActivity = activity;
    }

    public void setShow(ShowModel show) {
        mShow = show;
    }

    /**
     * The GetInTouch, Share and Download cases read mShow, so setShow must be called before any of
     * them is tapped. Webcam does not use the show.
     */
    public void onActionTapped(KissActionBar.ActionBarItemType type) {
        switch (type) {
            case GetInTouch:
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mShow.getGetInTouch())));
                break;
            case Share:
                share();
                break;
            case Download:
                ShowsDownloadManager.getInstance(mActivity).download(mShow);
                break;
            case Webcam:
                openWebcam();
                break;
            default:
                // Downloading: the download is already under way.
                break;
        }
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, mShow.getName());
        // For a show "Morning" the text is "Morning", a newline, then the stream URL.
        intent.putExtra(Intent.EXTRA_TEXT, mShow.getName() + "\n" + mShow.getStreamUrl());
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.details_share_chooser_title)));
    }

    private void openWebcam() {
        SollavoDataStore store = SollavoDataStore.getInstance();
        String url = store.getClientFeatures().getWebCamURL(store.getCurrentStationId());
        // The flags allow landscape, show no drawer button and disable banners.
        mActivity.startActivity(WebActivity.getWebActivityIntent(mActivity, url,
                mActivity.getString(R.string.details_action_webcam), true, false, false));
    }
}
