/*
 * Pairs a resource id with the id of the question it belongs to. Equality depends on the resource
 * id alone. Two objects with the same resource id but different question ids compare equal. show()
 * logs both ids.
 */
package pt.pelbelix.exames.models;

import pt.pelbelix.exames.utils.CrashLog;

public class WidgetResource {

	// ======== Member Variables ========
	String resourceId;
	String questionId;
	
	CrashLog log = CrashLog.build(WidgetResource.class.getSimpleName());
	
	// ======== Constructor ========
	public WidgetResource(String resourceId, String questionId) {
		super();
		this.resourceId = resourceId;
		this.questionId = questionId;
	}
	
	public void show() {
		log.i("show() - resourceId: " + this.resourceId);
		log.i("show() - questionId: " + this.questionId);
	}
	
	// -------------------- Getters & Setters --------------------

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}
	
	// two resources are equal when they share the same resource id
	@Override
	public boolean equals(Object otherObject) {
		boolean isEqual = false;
		String otherResId;
		WidgetResource other;
		
		// instanceof is false for null and for any other type, so those cases return false.
		if(otherObject instanceof WidgetResource) {
			other = (WidgetResource)otherObject;
			
			otherResId = other.getResourceId();
			
			// this.resourceId must be non-null here, or the call throws a NullPointerException. A
			// null otherResId only makes String.equals return false.
			if(this.resourceId.equals(otherResId)) {
				isEqual = true;
			}
		}
		
		return isEqual;
	}
	
}
