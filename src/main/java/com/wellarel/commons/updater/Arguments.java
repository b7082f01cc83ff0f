/*
 * Splits command-line arguments once, in the constructor, into dash-prefixed options and plain
 * arguments kept in order. Getters look options up by name without the dash, and a repeated option
 * keeps its last value.
 */
package com.wellarel.commons.updater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Arguments {
	private String[] args;
	private Map<String, String> parsed = new HashMap<String, String>();
	private List<String> other = new ArrayList<String>();
	
	public Arguments(String[] args) {
		this.args = args;
		parseArguments();
	}
	
	private void parseArguments() {
		for (String arg : args) {
			if (arg.startsWith("-")) {
				// Splits at the first equals sign only, so "-url=a=b" gives key "url" and value
				// "a=b".
				String[] parts = arg.substring(1).split("=", 2);
				if (parts.length >= 2) {
					parsed.put(parts[0], parts[1]);
				} else {
					// A bare flag such as "-debug" maps to its own name, which is what getSwitch
					// tests for.
					parsed.put(parts[0], parts[0]);
				}
			} else {
				other.add(arg);
			}
		}
	}
	
	public String getArg(String arg) {
		return parsed.get(arg);
	}
	
	public boolean hasArg(String arg) {
		return parsed.get(arg) != null;
	}
	
	public String getString(String arg, String def) {
		String result = parsed.get(arg);
		return result == null ? def : result;
	}
	
	public boolean getSwitch(String arg) {
		String found = parsed.get(arg);
		// "-debug=true" is not a switch, because its value "true" differs from the name.
		return found != null && found.equals(arg);
	}
	
	public <T extends Enum<T>> T getEnum(String arg, T def) {
		String found = parsed.get(arg);
		if (found != null) {
			try {
				// Tries the upper-cased text first, so "fast" finds FAST, then the exact text,
				// then def.
				return Enum.valueOf((Class<T>) def.getClass(), found.toUpperCase());
			} catch (Exception e) {
				try {
					return Enum.valueOf((Class<T>) def.getClass(), found);
				} catch (Exception e1) {
					return def;
				}
			}
		}
		return def;
	}
	
	public List<String> getOther() {
		return other;
	}

}
