/*
 * Simulates the interruptible download loop by counting. start registers on the EventBus and runs
 * doStuff. doStuff counts to 1,000,000,000, logging every 1,000,000 steps, and checks the volatile
 * flag that onEvent sets from the posting thread. When the flag is set, doTheRequest counts to
 * 10,000,000, posts ResourcesDnlFinishedEvent and restarts doStuff from zero.
 */
package pt.pelbelix.exames.threads;

import de.greenrobot.event.EventBus;

import pt.pelbelix.exames.eventbus.DownloadResourcesEvent;
import pt.pelbelix.exames.eventbus.ResourcesDnlFinishedEvent;
import pt.pelbelix.exames.utils.CrashLog;

public class ThreadDownloadTest {

	/**
	 * The log tag is "Thread", the simple name of Thread.
	 */
	CrashLog log = CrashLog.build(Thread.class.getSimpleName());	
	volatile boolean hasPendingRequest = false;	

	public void start() {

		log.i("start()");

		log.i("start() - Registering for EventBus");
		EventBus.getDefault().register(this);

		doStuff();

		log.i("start() - Unregistering from EventBus");		
		EventBus.getDefault().unregister(this);

	}

	private void doStuff() {

		log.i("doStuff()");

		int bigNumber = 1000000000;
		int step = 1000000;
		float progress;

		for (int i = 0; i < bigNumber; i++) {			

			if (i % step == 0) {

				// For example, i = 5,000,000 logs 0.5.
				progress = ((float)i / (float)bigNumber) * (float)100.0;				
				log.i("doStuff() - progress: " + progress);

			}

			if (hasPendingRequest) {
				doTheRequest();
				// After the nested request and restart return, this outer loop ends.
				break;
			}

		}		

	}

	private void doTheRequest() {

		log.i("doTheRequest()");
		// Cleared before the work, so a request arriving during it is served next.
		hasPendingRequest = false;

		int mediumNumber = 10000000;
		int step = 1000000;
		float progress;

		for (int i = 0; i < mediumNumber; i++) {			

			if (i % step == 0) {

				progress = ((float)i / (float)mediumNumber);				
				log.i("doStuff() - progress: " + progress * (float)100.0);

			}			

		}

		log.i("doTheRequest() - Sending ResourcesDnlFinishedEvent");
		ResourcesDnlFinishedEvent event = new ResourcesDnlFinishedEvent();
		EventBus.getDefault().post(event);

		// The restart from zero is a nested call, so each request served adds one level to the
		// stack.
		doStuff();
		
	}

	public void onEvent(DownloadResourcesEvent event) {
		log.i("onEvent() - received DownloadResourcesEvent, will set hasPendingResRequest to true");
		hasPendingRequest = true;
	}

}
