/*
 * Gson-filled record pairing a numeric line id with a name, with linear lookups that return the
 * first matching entry in a list by name or by id, or null when nothing matches.
 */
package com.zaltaza.cityloop.dal;

import java.util.Iterator;
import java.util.List;

public class HealthboardLineId {
	private int line_id;
	private String line_name;
	public int getId() {
		return line_id;
	}
	public String getLineName() {
		return line_name;
	}
	@Override public String toString()
	{
		return line_name;
	}
	/**
	 * Lookup line id by line_name
	 */
	public static HealthboardLineId lookupByName(List<HealthboardLineId> ids,String line_name){
		for (HealthboardLineId id:ids){
			// Because equals is called on the argument, an entry whose stored name is null never
			// matches.
			if (line_name.equals(id.line_name)) 
			{
				return id;
			}
		}
		return null;
	}
	public static HealthboardLineId lookupById(List<HealthboardLineId> ids,int id){
		for (HealthboardLineId lineId:ids){
			if (id==lineId.line_id) 
			{
				return lineId;
			}
		}
		return null;
	}
	
}
