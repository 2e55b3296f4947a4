/*
 * Holds one departure read by DownloadDataTask.getArray32. It has the same six text fields as
 * Departure, but no arrival time, change or detail list. Values are kept as the feed's strings,
 * and any field whose element is absent stays null.
 */
package ch.talmelor.Churbus;

public class Departure2{
	private String LineName;
	private String TerminalStation;
	private String Departure_Process;
	private String TimeDifferential;
	private String Direction;
	private String Departure_Planned;
	
	public String getLineName() {
		return LineName;
	}
	public String getTerminalStation() {
		return TerminalStation;
	}
	public String getDeparture_Process() {
		return Departure_Process;
	}
	public String getTimeDifferential() {
		return TimeDifferential;
	}
	public String getDirection() {
		return Direction;
	}
	public String getDeparture_Planned() {
		return Departure_Planned;
	}
	
	public void setLineName(String lineName) {
		LineName = lineName;
	}
	public void setTerminalStation(String terminalStation) {
		TerminalStation = terminalStation;
	}
	public void setDeparture_Process(String departureProcess) {
		Departure_Process = departureProcess;
	}
	public void setTimeDifferential(String timeDifferential) {
		TimeDifferential = timeDifferential;
	}
	public void setDirection(String direction) {
		Direction = direction;
	}
	public void setDeparture_Planned(String departurePlanned) {
		Departure_Planned = departurePlanned;
	}
}
