package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

/*
 * This is the location where all Pack's data is kept
 */
public class Pack {

	// ======== Member Variables ========
	private String id;
	private String name;

	// the current page of questions for this package
	private int questionsCurrentPage;

	// version of the questions-answers data loaded into this package
	private long questsVersion;
	// version of all pack-exams data loaded into this package
	private long examsVersion;
	// version of the pack user summary data loaded into this package
	private long summsVersion;

	// version of the questions-answers data available on the server
	private long questsVersionSrvr;
	// version of the exams data available on the server
	private long examsVersionSrvr;
	// version of the summaries data available on the server
	private long summsVersionSrvr;

	// the evaluation type for the package
	private int evalType;
	// the time limit for the package
	private int timeLimit;
	// holds if this pack has images
	private boolean hasImages;

	/**
	 * The log tag is the runtime class name, so a subclass of Pack would log under its own name.
	 */
	CrashLog log = CrashLog.build(getClass().getSimpleName());

	// ======== Constructor ========
	public Pack() {
		super();
		
		// -1 is the "not set yet" value for both fields; getEvalTypeStr() reports it as an unknown
		// eval type, since only 0 and 1 have names.
		this.evalType = -1;
		this.timeLimit = -1;
	}

	// ======== Member Methods ========
	public void show() {	
		// Dumps every field at info level, one line each; id and name print as "null" when they
		// were never set.
		log("show() - id: " + this.id);
		log("show() - name: " + this.name);
		log("show() - questionsCurrentPage: " + this.questionsCurrentPage);
		log("show() - evalType: " + this.getEvalTypeStr());
		log("show() - timeLimit: " + this.timeLimit);
		log("show() - questsVersion: " + this.questsVersion);
		log("show() - examsVersion: " + this.examsVersion);
		log("show() - summsVersion: " + this.summsVersion);
		log("show() - questsVersionSrvr: " + this.questsVersionSrvr);
		log("show() - examsVersionSrvr: " + this.examsVersionSrvr);
		log("show() - summsVersionSrvr: " + this.summsVersionSrvr);
		log("show() - hasImages: " + this.hasImages);		
	}
	
    /**
     * Only used for logging: 0 and 1 get a readable name and any other value, including the -1
     * default, is printed with its raw number.
     */
    private String getEvalTypeStr() {
    	String text;
    	
    	switch(this.evalType) {
        	case 0:
        		text = "EVAL_TYPE_PERCENTAGE";
        		break;
        		
        	
        	case 1:
        		text = "EVAL_TYPE_VALUES";
        		break;
        		
        	default:
        		text = "UNKNOWN EVAL TYPE: " + this.evalType;
        		break;        		
    	}
    	
    	return text;
    }
    
    // -------------------- Getters & Setters --------------------
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
    private void log(String msg) {
    	log.i(msg);
    }
	
	public boolean hasImages() {
		return hasImages;
	}

	public void setHasImages(boolean hasImages) {
		this.hasImages = hasImages;
	}

	public int getQuestionsCurrentPage() {
		return questionsCurrentPage;
	}

	public void setQuestionsCurrentPage(int questionsCurrentPage) {
		this.questionsCurrentPage = questionsCurrentPage;
	}

	public int getEvalType() {
		return evalType;
	}

	public void setEvalType(int evalType) {
		this.evalType = evalType;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}

	public long getQuestsVersion() {
		return questsVersion;
	}

	public void setQuestsVersion(long questsVersion) {
		this.questsVersion = questsVersion;
	}

	public long getExamsVersion() {
		return examsVersion;
	}

	public void setExamsVersion(long examsVersion) {
		this.examsVersion = examsVersion;
	}

	public long getSummsVersion() {
		return summsVersion;
	}

	public void setSummsVersion(long summsVersion) {
		this.summsVersion = summsVersion;
	}

	/**
	 * The three Srvr fields hold the versions offered by the server, kept apart from the loaded
	 * versions; all six default to 0.
	 */
	public long getQuestsVersionSrvr() {
		return questsVersionSrvr;
	}

	public void setQuestsVersionSrvr(long questsVersionSrvr) {
		this.questsVersionSrvr = questsVersionSrvr;
	}

	public long getExamsVersionSrvr() {
		return examsVersionSrvr;
	}

	public void setExamsVersionSrvr(long examsVersionSrvr) {
		this.examsVersionSrvr = examsVersionSrvr;
	}

	public long getSummsVersionSrvr() {
		return summsVersionSrvr;
	}

	public void setSummsVersionSrvr(long summsVersionSrvr) {
		this.summsVersionSrvr = summsVersionSrvr;
	}
	
}
