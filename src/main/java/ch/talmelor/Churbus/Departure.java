/*
 * Holds one departure read by DownloadDataTask.getArray12: eight text fields and a list of
 * TimetableDetail rows. Values stay as the raw strings from the feed, with no parsing or checking.
 * A field whose element is missing stays null.
 */
package ch.talmelor.Churbus;

import java.util.ArrayList;

public class Departure{
	private String LineName;
	private String TerminalStation;
	private String Departure_Process;
	private String TimeDifferential;
	private String Direction;
	private String Departure_Planned;
	private String ArrivalTime;
	private String Change;
	/**
	 * Public, and also reachable through getDetail and setDetail. getArray12 sets it only when a
	 * DetailArray element closes inside this departure, so it stays null otherwise.
	 */
	public ArrayList<TimetableDetail> Detail;
	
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
	public String getArrivalTime() {
		return ArrivalTime;
	}
	public String getChange() {
		return Change;
	}
	public ArrayList<TimetableDetail> getDetail() {
		return Detail;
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
	public void setArrivalTime(String arrivalTime) {
		ArrivalTime = arrivalTime;
	}
	public void setChange(String change) {
		Change = change;
	}
	public void setDetail(ArrayList<TimetableDetail> detail) {
		Detail = detail;
	}
}
