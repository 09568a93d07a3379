/*
 * Holds short JSON key names for transaction definitions. RWTransactionDefImpl.populate reads
 * txar, sci and tca from the top level, and att and mtx from the nested dic object.
 */
package com.ralrerix.android.model.transaction;

public final class RWTransactionConstants {

	public static final String SCI = "sci";                   
	public static final String TXAR = "txar";                  
	public static final String TCA = "tca";                   
	public static final String FGK = "fgk";	   
	public static final String DPTXT = "dpTxt";
	
	public static final String DPCFM = "dpCfm";
	public static final String TT = "tt";
	public static final String DIC = "dic";
	
	public static final String RST = "rst";
	public static final String SAC = "sac";
	
	public static final String AA = "aa";
	public static final String RSID = "rsid";
	
	public static final String TXI = "txi";
	public static final String MSG = "msg";
	
	/* description of prop key "att" : 
	 *  "atKey1": {
	 *      "formKey1": {
	 *               
	 *          },
	 *      "formKey2": {
	 *               
	 *          },
	 *   }                  
	 */  
	public static final String ATT = "att";  
	
	/**
	 * Key of an object inside dic that maps each metric key to one control-property object, unlike
	 * att, which nests form objects per attribute.
	 */
	public static final String MTX = "mtx";
    
}
