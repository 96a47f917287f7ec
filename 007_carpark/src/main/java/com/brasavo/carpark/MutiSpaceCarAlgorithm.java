/*
 * Declares how a passport and its passport type are chosen for a car. The inputs are the passport,
 * its original type, a space count, the area, a holder for a presence record and a list of
 * presence records. Two plain data holders describe space use. SpaceUseInfo holds one user's total
 * and used counts in an area, with a SpaceUsedInfo entry for each occupied space and a set of
 * plates.
 */
package com.brasavo.carpark;

import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.framework.KeyValueEntry;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public interface MutiSpaceCarAlgorithm
{

	public KeyValueEntry<CarparkPassportType, CarparkPassport> getPassportAndTypeByMutiCar(CarparkPassport thePassport, CarparkPassportType originalType, int spaceCount, CarparkArea area,
			AtomicReference<CarparkPresenceRecord> presenceRef, List<CarparkPresenceRecord> presenceList);

	
	public static class SpaceUseInfo
	{
		public String userName; 
		
		public int totalCount; 
		
		public int usedCount ;
		
		public String areaName; 
		
		/**
		 * Initialized empty, so callers can add entries without a null check; the set below works
		 * the same way.
		 */
		public List<SpaceUsedInfo> spaceUsedList = new LinkedList<SpaceUsedInfo>() ; 
		
		public Set<String> notEnterPlates = new HashSet<String>(); 
	}
	
	public static class SpaceUsedInfo
	{
		public String plate;
		
		public String enterTime ;
		
		public String passportTypeName; 
		
		public String enterLaneName; 
		
		public String deadline; 
		
		public String areaName; 
	}
	
}
