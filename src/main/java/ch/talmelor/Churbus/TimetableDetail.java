package ch.talmelor.Churbus;

import java.io.Serializable;

/**
 * auto typed class for timetable details 
 */
public class TimetableDetail implements Serializable
{

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 6984497809326684050L;


	// details
	private String Departure_Process_D;

	// details
	private String Departure_Planned_D;

	// details
	private String LineName_D;

	// details
	private String Departure_Station_D;

	// details
	private String Direction_D;

	// details
	private String TerminalStation_D;

	// details
	private String ArrivalTime_D;

	// details
	private String ArrivalStation_D;

	// details
	private String TravelTime_D;

	// details
	private String TimeDifferential_D;


	/**
	 * get Departure_Process_D
	 * @return value
	 */	
	public String getDeparture_Process_D(){

		// Every field is a raw string with no parsing or validation. A field that was never set
		// returns null.
		return Departure_Process_D;
	}

	/**
	 * get Departure_Planned_D
	 * @return value
	 */	
	public String getDeparture_Planned_D(){

		return Departure_Planned_D;
	}	

	/**
	 * get LineName_D
	 * @return value
	 */	
	public String getLineName_D(){

		return LineName_D;
	}
	
	/**
	 * get Departure_Station_D
	 * @return value
	 */	
	public String getDeparture_Station_D(){

		return Departure_Station_D;
	}

	/**
	 * get Direction_D
	 * @return value
	 */	
	public String getDirection_D(){

		return Direction_D;
	}
	
	/**
	 * get TerminalStation_D
	 * @return value
	 */	
	public String getTerminalStation_D(){

		return TerminalStation_D;
	}
	
	/**
	 * get ArrivalTime_D
	 * @return value
	 */	
	public String getArrivalTime_D(){

		return ArrivalTime_D;
	}
	
	/**
	 * get ArrivalStation_D
	 * @return value
	 */	
	public String getArrivalStation_D(){

		return ArrivalStation_D;
	}
	
	/**
	 * get TravelTime_D
	 * @return value
	 */	
	public String getTravelTime_D(){

		return TravelTime_D;
	}
	
	/**
	 * get TimeDifferential_D
	 * @return value
	 */	
	public String getTimeDifferential_D(){

		return TimeDifferential_D;
	}
	
	/**
	 * set Departure_Process_D
	 * @param value
	 */		
	public void setDeparture_Process_D(String value){

		this.Departure_Process_D = value;
	}

	/**
	 * set Departure_Planned_D
	 * @param value
	 */	
	public void setDeparture_Planned_D(String value){

		this.Departure_Planned_D = value;
	}
	
	/**
	 * set LineName_D
	 * @param value
	 */	
	public void setLineName_D(String value){

		this.LineName_D = value;
	}

	/**
	 * set Departure_Station_D
	 * @param value
	 */	
	public void setDeparture_Station_D(String value){

		this.Departure_Station_D = value;
	}
	
	/**
	 * set Direction_D
	 * @param value
	 */	
	public void setDirection_D(String value){

		this.Direction_D = value;
	}
	
	/**
	 * set TerminalStation_D
	 * @param value
	 */	
	public void setTerminalStation_D(String value){

		this.TerminalStation_D = value;
	}
	
	/**
	 * set ArrivalTime_D
	 * @param value
	 */	
	public void setArrivalTime_D(String value){

		this.ArrivalTime_D = value;
	}
	
	/**
	 * set ArrivalStation_D
	 * @param value
	 */	
	public void setArrivalStation_D(String value){

		this.ArrivalStation_D = value;
	}
	
	/**
	 * set TravelTime_D
	 * @param value
	 */	
	public void setTravelTime_D(String value){

		this.TravelTime_D = value;
	}
	
	/**
	 * set TimeDifferential_D
	 * @param value
	 */	
	public void setTimeDifferential_D(String value){

		this.TimeDifferential_D = value;
	}
	
}
