package pt.pelbelix.exames;

import android.app.Activity;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import pt.pelbelix.exames.activities.ShowResourceActivity;
import pt.pelbelix.exames.fragments.QuestionFragment;
import pt.pelbelix.exames.utils.CrashLog;
import pt.pelbelix.exames.utils.jsinterfaces.SummaryImageJSInterface;

/**
 * Bridge registered as "JSInterface" in the question and resource pages. Calls from the page
 * arrive on a WebView thread and are run on the UI thread; they go to the QuestionFragment or
 * ShowResourceActivity it was built for. It also plays the local audio files of the pages.
 */
public class JSInterface extends SummaryImageJSInterface {
	private static CrashLog log = CrashLog.build(JSInterface.class.getSimpleName());

	private Activity activity;
	private QuestionFragment questionFrag;
	private ShowResourceActivity showResAct;

	private MediaPlayer mediaPlayer;
	private String audioPath;

	/**
	 * Build this while the fragment is attached: activity is read here, and every call goes
	 * through it.
	 */
	public static JSInterface buildForQuestionFrag(QuestionFragment questionFrag) {
		JSInterface jsi = new JSInterface();
		jsi.questionFrag = questionFrag;
		jsi.activity = questionFrag.getActivity();
		return jsi;
	}

	public static JSInterface buildForShowResAct(ShowResourceActivity showResAct) {
		JSInterface jsi = new JSInterface();
		jsi.showResAct = showResAct;
		jsi.activity = showResAct;
		return jsi;
	}

	private void runOnUi(Runnable r) {
		activity.runOnUiThread(r);
	}

	// Question page

	@JavascriptInterface
	public void setLastUserAnswer(final String lastUserAnswer) {
		runOnUi(new Runnable() {
			@Override public void run() {
				questionFrag.setLastUserAnswer(lastUserAnswer);
			}
		});
	}

	@JavascriptInterface
	public void setCheckLater(final boolean check) {
		runOnUi(new Runnable() {
			@Override public void run() {
				questionFrag.setCheckLater(check);
			}
		});
	}

	@JavascriptInterface
	public void resourceBtnClicked() {
		runOnUi(new Runnable() {
			@Override public void run() {
				questionFrag.resourceBtnClicked();
			}
		});
	}

	@JavascriptInterface
	public void onOpenResolution() {
		runOnUi(new Runnable() {
			@Override public void run() {
				questionFrag.onOpenResolution();
			}
		});
	}

	@JavascriptInterface
	public void downloadVideoAgain() {
		runOnUi(new Runnable() {
			@Override public void run() {
				// The only call shared by both pages. Exactly one of questionFrag and showResAct
				// is set by the builders.
				if (questionFrag != null)
					questionFrag.downloadVideoAgain();
				else
					showResAct.downloadVideoAgain();
			}
		});
	}

	// Audio: localPath is a file in the resources folder

	/**
	 * Resumes the paused file when it is the same one, otherwise plays localPath from the start.
	 */
	@JavascriptInterface
	public void play(final String localPath) {
		runOnUi(new Runnable() {
			@Override public void run() {
				log.i("play() - localPath: " + localPath);
				// Same file and the player is still held: resume from where pause() left it.
				if (mediaPlayer != null && localPath.equals(audioPath)) {
					mediaPlayer.start();
					return;
				}
				// Any other player is released first, so only one file plays at a time.
				releasePlayer();
				try {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(localPath);
					mediaPlayer.prepare();
					mediaPlayer.start();
					// Set only after start() succeeds, so a file that failed is never taken for
					// the paused one.
					audioPath = localPath;
				} catch (Exception e) {
					log.e("play() - ERROR, could not play '" + localPath + "': " + e.toString());
					// Frees a half-prepared player and clears audioPath.
					releasePlayer();
				}
			}
		});
	}

	@JavascriptInterface
	public void pause() {
		runOnUi(new Runnable() {
			@Override public void run() {
				// Only a playing player is paused. Otherwise the call does nothing.
				if (mediaPlayer != null && mediaPlayer.isPlaying())
					mediaPlayer.pause();
			}
		});
	}

	@JavascriptInterface
	public void stop() {
		runOnUi(new Runnable() {
			@Override public void run() {
				releasePlayer();
			}
		});
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cleared even when there is no player, so the next play() starts from the beginning.
		audioPath = null;
	}
}
