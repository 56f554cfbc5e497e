/*
 * Callback interface with one method that receives an integer update.
 */
package com.solmetro.gd.ocr;

public interface PrimerListener {
  
	void onPrimerUpdated(int i); 
  
}
