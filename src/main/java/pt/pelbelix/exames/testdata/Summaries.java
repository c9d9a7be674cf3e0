/*
 * Builds sample summary rows as one flat list where order alone groups them. Each of the three
 * CATEGORY rows is followed by three SUB_CATEGORY rows, giving 12 rows. get is an instance method,
 * so it needs a Summaries object.
 */
package pt.pelbelix.exames.testdata;

import java.util.ArrayList;

import pt.pelbelix.exames.models.SummaryRow;

public class Summaries {
	
	
	// FOR TESTING
	
	public ArrayList<SummaryRow> get() {
		
		ArrayList<SummaryRow> rows = new ArrayList<SummaryRow>();
		SummaryRow cat;
		
		cat = new SummaryRow();
		cat.setType(SummaryRow.CATEGORY);
		cat.setName("Autos de Gil Vicente");
		rows.add(cat);
			
		// Must run right after the category is added, since the three subtopics that follow are
		// read as belonging to it.
		addSubCategories(rows);
		
		cat = new SummaryRow();
		cat.setType(SummaryRow.CATEGORY);
		cat.setName("Textos Narrativos");
		rows.add(cat);
		
		addSubCategories(rows);
		
		cat = new SummaryRow();
		cat.setType(SummaryRow.CATEGORY);
		cat.setName("Crónicas");
		rows.add(cat);
		
		addSubCategories(rows);
		
		return rows;
		
	}
	
	/**
	 * Creates new row objects on every call, so the three groups share names but no instances.
	 */
	private void addSubCategories(ArrayList<SummaryRow> rows) {
		
		SummaryRow subCat;
		
		subCat = new SummaryRow();
		subCat.setType(SummaryRow.SUB_CATEGORY);
		subCat.setName("Subtópico 1");
		rows.add(subCat);                    
		
		subCat = new SummaryRow();                            
		subCat.setType(SummaryRow.SUB_CATEGORY);                
		subCat.setName("Subtópico 2");                      
		rows.add(subCat);                    
		
		subCat = new SummaryRow();                            
		subCat.setType(SummaryRow.SUB_CATEGORY);                
		subCat.setName("Subtópico 3");                      
		rows.add(subCat);
		
	}
	
}
