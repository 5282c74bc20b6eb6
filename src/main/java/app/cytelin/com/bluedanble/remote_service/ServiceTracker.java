/*
 * Keeps the most recent MAX_STEPS event strings in insertion order. It renders them as a numbered
 * list and builds a service log message from the newest entry.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Message;

import java.util.ArrayList;

public class ServiceTracker {
	public final static int MAX_STEPS = 50;
	ArrayList<String> serviceEvents = new ArrayList<String>();
	
	public void addStep(String eventString) {
		// Evicts the oldest entry first, so adding a 51st event removes index 0 and the size stays
		// at 50.
		if (serviceEvents.size() >= MAX_STEPS) {
			serviceEvents.remove(0);
		}	
		serviceEvents.add(eventString);
	}
	
	public void clear() {
		serviceEvents.clear();
	}
	
	@Override
	public String toString() {
		if (serviceEvents.size() <= 0) {
			return ("nix");
		} else {
			StringBuilder rep = new StringBuilder();
			
			// For events A and B this produces "0. A#1. B#".
			for (int i=0; i<serviceEvents.size() ; i++) {
				rep.append(i);
				rep.append(". ");
				rep.append(serviceEvents.get(i));
				rep.append("#");
			}
			return rep.toString();
		}
	}
	public Message getServiceLogMessage(){	
		// Needs at least one addStep since the last clear; otherwise get(-1) throws
		// IndexOutOfBoundsException.
		return MessageGenerator.buildServiceLogMessage(serviceEvents.get(serviceEvents.size()-1));
	}
}
