/*
 * Keeps application settings in a java.util.Properties that is loaded from an XML properties file
 * when the object is built and written back to the same file by save(). Getters read named keys
 * and fall back to a supplied or fixed default when a key is absent. setCurrentRelease changes
 * only the in-memory value until save() runs. Load and save failures print the exception message
 * and carry on, so a missing file leaves an empty set of properties.
 */
package com.wellarel.commons.updater;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig {

	private Properties vProp = new Properties();
	private String configFile;
	

	public static final String CURRENT_VERSION="currentVersion";
	public static final String RECENT_FILES="recentFiles";
	public static final String UPDATE_SERVER="updateServer";
	public static final String LICENSE_SERVER="licenseServer";
	public static final String SPORT="sport";
	/**
	 * Returned by getCurrentRelease when the currentVersion key is not set.
	 */
	public static final String DEFAULT_VERSION="0.0.0";
	
	public AppConfig(String strConfigFile){
		configFile = strConfigFile;
		try (FileInputStream iFile = new FileInputStream(configFile)) {
		vProp.loadFromXML(iFile);
		} catch(Exception e){
			System.out.println(e.getMessage());
		}
	}
	
	public void save(){
		try{
		FileOutputStream oFile = new FileOutputStream(configFile);
		// Rewrites the whole file with every in-memory property, including ones set since loading,
		// under an empty comment header.
		vProp.storeToXML(oFile, "");
		oFile.close();
		} catch (Exception e){
			System.out.println(e.getMessage());
		}
		
	}
	
	public String getCurrentRelease(){
		try{
			return vProp.getProperty(CURRENT_VERSION, DEFAULT_VERSION);
		} catch (Exception ex){
			System.out.println(ex.getMessage());
			return DEFAULT_VERSION;
		}
	}
	
	public void setCurrentRelease(String rel){
		try{
			vProp.setProperty(CURRENT_VERSION,rel);
		} catch (Exception ex){
			System.out.println(ex.getMessage());
		}
	}
	
	public String getUpdateServer(String defaultServer){
		return vProp.getProperty(UPDATE_SERVER, defaultServer);
	}

	public String getLicenseServer(String defaultServer){
		return vProp.getProperty(LICENSE_SERVER, defaultServer);
	}

	
	public String getRecentFilesKey(String defaultKey) {
		return vProp.getProperty(RECENT_FILES, defaultKey);
	}
	
	public String getSport(String defaultSport){
		return vProp.getProperty(SPORT, defaultSport);
	}
}
