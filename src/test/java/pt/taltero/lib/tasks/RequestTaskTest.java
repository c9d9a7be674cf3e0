/*
 * Checks that RequestTask passes a reply that is not a JSON object to onDownloadError. The video
 * players path with an empty ids list answers an HTML page, and the test waits until that callback
 * has stored its throwable.
 */
package pt.taltero.lib.tasks;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void bodyThatIsNotJsonReachesOnDownloadError() {
        // A one-element array lets the anonymous callback hand the throwable to the waiting
        // lambda.
        Throwable[] error = new Throwable[1];
        new RequestTask(new RequestTask.Requestable() {
            public void onDownloadStart(int what) {
            }

            public void onDownloadedData(int what, JSONObject json) {
            }

            public void onDownloadError(int what, Throwable throwable) {
                error[0] = throwable;
            }
        }, 1, PEApp.getServerUrl() + "video/players?ids=").execute();
        TestSupport.await(() -> error[0] != null);
    }
}
