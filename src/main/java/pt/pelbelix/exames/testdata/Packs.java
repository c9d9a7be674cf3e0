/*
 * Builds sample Pack objects for testing, and each call returns a new list.
 */
package pt.pelbelix.exames.testdata;

import java.util.ArrayList;

import pt.pelbelix.exames.models.Pack;

public class Packs {
	
	private static final String TAG = Packs.class.getSimpleName();
		
	// FOR TESTING
	
	public static ArrayList<Pack> getSamples() {
		
		// Holds three packs with ids "1", "2" and "3", in that order, each with a fixed name.
		ArrayList<Pack> packs = new ArrayList<Pack>();
		
		Pack pack = new Pack();
		pack.setId("1");
		pack.setName("Teste pack 1 - updated 3");		
		packs.add(pack);
		
		// Reassigning pack is only possible because the previous object was already added to the
		// list.
		pack = new Pack();
		pack.setId("2");
		pack.setName("Teste pack 2 - updated");
		packs.add(pack);
		
		pack = new Pack();
		pack.setId("3");
		pack.setName("Teste pack 3 - updated");		
		packs.add(pack);
	
		return packs;
		
	}
	
}
