/*
 * A Runnable that, when run, calls DownloadFileProgressDialogFragment.updateProgress on the
 * fragment given at construction.
 */
package app.navigation;

import com.miravex.cumo.basislib.fragments.DownloadFileProgressDialogFragment;

public class ProgressDialogRunner implements Runnable {
    public final DownloadFileProgressDialogFragment f;

    public ProgressDialogRunner(DownloadFileProgressDialogFragment dfpdf) {
	f = dfpdf;
    }

    @Override
    public void run() {
	DownloadFileProgressDialogFragment.updateProgress(f);
    }
}
