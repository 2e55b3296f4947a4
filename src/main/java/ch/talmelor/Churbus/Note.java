/*
 * Plain holder for a notice: a date range, a version field, one text per language and a flag
 * field. getNoteString picks the text using the language numbers from getLineRowbyLanguage, and
 * getChurbus reduces the stored flag to "1" or "0".
 */
package ch.talmelor.Churbus;

public class Note {
	private String DateFrom;
	private String DateTo;
	private String AndroidVersion;
	private String DE;
	private String EN;
	private String FR;
	private String IT;
	private String JP;
	private String RM;
	private String Churbus;

	public String getDateFrom() { return DateFrom; }
	public String getDateTo() { return DateTo; }	
	public String getAndroidVersion() { return AndroidVersion; }
	public String getDE() { return DE; }
	public String getEN() { return EN; }
	public String getFR() { return FR; }
	public String getIT() { return IT; }
	public String getJP() { return JP; }
	public String getRM() { return RM; }
	public String getChurbus() { 
		// Only the first character counts: "1" or "10" gives "1", while "0" or "01" gives "0".
		if (Churbus.startsWith("1"))
		{
			return "1";
		} else {
			return "0";
		}		
	}
	/**
	 * Mapping: 1 is DE, 3 FR, 4 IT, 5 JP, 6 RM. Code 2 and any unknown number, for example 0 or 7,
	 * fall back to EN.
	 */
	public String getNoteString(int language) {
		if ( language == 1 ) {
			return getDE();
		} else {
			if ( language == 3 ) {
				return getFR();
			} else {
				if ( language == 4 ) {
					return getIT();
				} else {
					if ( language == 5 ) {
						return getJP();
					} else {
						if ( language == 6 ) {
							return getRM();
						} else {
							return getEN(); // return en
						}
					}
				}
			}
		}
	} 

	
	public void setDateFrom(String value) { DateFrom = value; }
	public void setDateTo(String value) { DateTo = value; }
	public void setAndroidVersion(String value) { AndroidVersion = value; }
	public void setDE(String value) { DE = value; }
	public void setEN(String value) { EN = value; }
	public void setFR(String value) { FR = value; }
	public void setIT(String value) { IT = value; }
	public void setJP(String value) { JP = value; }
	public void setRM(String value) { RM = value; }
	public void setChurbus(String value) { Churbus = value; }
}
