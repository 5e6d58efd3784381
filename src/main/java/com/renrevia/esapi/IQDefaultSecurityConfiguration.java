package com.renrevia.esapi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;

/**
 * Security configuration that loads ESAPI.properties and the validation properties via file io or the classpath
 * and merges them into one set of properties.
 */
public class IQDefaultSecurityConfiguration extends DefaultSecurityConfiguration {

	private Properties iqproperties = null;
	public static final String VALIDATION_CUSTOM_FILE = "validation_custom.properties";
	
	private static final Map<String,Pattern>	patternCache = Collections.synchronizedMap(new HashMap<String,Pattern>());
	
	/** The logger. */
	private final Logger logger = ESAPI.getLogger( "IQDefaultSecurityConfiguration" );
	
    /**
     * Instantiates a new IQ default security configuration.
     */
	public IQDefaultSecurityConfiguration() {
		logger.setLevel(ESAPI.securityConfiguration().getLogLevel());
		try {
			// Runs the merge path now that logger is set. An I/O failure is only logged, leaving
			// whatever properties were loaded before it.
			loadConfiguration();
		}
		catch( IOException e ) {
    		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_FAILURE, "Failed to load security configuration", e);
		}
	}

    /**
     * Instantiates a new IQ default security configuration.
     *
     * @param properties the prop
     */
	public IQDefaultSecurityConfiguration(Properties properties) {
		// Skips all file loading; the given properties are used as-is. A null argument makes every
		// lookup fall back to the superclass.
		iqproperties = properties;
	}
	
    /**
     * Load properties from stream.
     *
     * @param is the is
     * @param name the name
     * @return the properties
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private Properties loadPropertiesFromStream( final InputStream is, final String name ) throws IOException {
    	final Properties config = new Properties();
        try {
            config.load(is);
    		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_SUCCESS, "Loaded '" + name + "' properties file");
            return config;
        } finally {
    		// Closes the stream even when load fails; close errors are ignored so they cannot mask
    		// the load result.
    		if (is!=null) try { is.close(); } catch( Exception e ) {}
        }
    }

    /**
     * Load properties via file io, falling back to the classpath.
     *
     * @param filename the file name
     * @return the properties, or null if they could not be loaded
     */
    private Properties loadPropertiesFromStreamAndClasspath( String filename ) {
        Properties properties = null;
		// Custom files are optional: their failures are not logged, and the classpath loader
		// returns null for them instead of throwing.
		final boolean isCustom = filename != null && filename.indexOf( "_custom.properties" ) != -1;
        try {
            // If loading via file io fails, try again via the classpath, and if that fails return null
            try {
	    		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_SUCCESS, "Attempting to load " + filename + " via file io.");
				properties = loadPropertiesFromStream( super.getResourceStream( filename ) , filename );
                return properties;
            } catch( Exception iae ) {
            	// we can continue on errors, so we should log these at the info level
	    		if ( logger.isInfoEnabled() ) {
	    			if ( !isCustom ) logger.info( Logger.EVENT_FAILURE, "Loading " + filename + " via file io failed." );
		    		logger.info( Logger.EVENT_SUCCESS, "Attempting to load " + filename + " via the classpath.");
	    		}
	            try {
					properties = loadConfigurationFromClasspath( filename );
	                return properties;
	            } catch( Exception e ) {
	            	// we can continue on errors, so we should log these at the info level
		    		if ( !isCustom && logger.isInfoEnabled() ) logger.info( Logger.EVENT_FAILURE, filename + " could not be loaded by any means. fail.", e );
	            }
            }
        } catch(Throwable e) {
        	// any other failure leaves the properties unloaded
        }
        return properties;
    }

	/**
	 * {@inheritDoc}
	 * 
	 * Loads the ESAPI.properties property file and merges the validation properties
	 * and the custom validation properties into it.
	 * 
	 * This enhanced custom version tries to load from a file as well as attempts to load from the classpath
	 * This will first try to load from a file, and if that fails, attempt to load from a file on the classpath
	 */
	@Override
	protected void loadConfiguration() throws IOException {
		// This can run before this class's field initializers have (for example when invoked from
		// the superclass constructor), so logger is still null; fall back to the plain superclass
		// loading in that case.
		if (logger == null) {
			super.loadConfiguration();
			return;
		}

		// Null when ESAPI.properties cannot be found by either route; the getters then defer to
		// the superclass.
		iqproperties = loadPropertiesFromStreamAndClasspath("ESAPI.properties");
		
		// if we successfully loaded the properties then we can get and load the esapi validation properties.
		if ( iqproperties != null ) {
			// Initialise validation.properties
			String validationPropFileName = getESAPIProperty("Validator.ConfigurationFile", "validation.properties");
			// The file name comes from the ESAPI.properties just loaded.
			Properties validationProperties = loadPropertiesFromStreamAndClasspath(validationPropFileName);
			
			// validation properties loaded from file or classpath get merged with main properties.
			if ( validationProperties != null ) {
				// Merge order sets precedence: validation entries override ESAPI.properties, and
				// the custom file below overrides both.
				mergeProperties( iqproperties, validationProperties );
			}
			Properties validationCustomProperties = loadPropertiesFromStreamAndClasspath( VALIDATION_CUSTOM_FILE );
			if ( validationCustomProperties != null ) {
				mergeProperties( iqproperties, validationCustomProperties );
			}	
		}
        if ( this.shouldPrintProperties() ) {
        	// TODO print the merge properties in a readable format... if possible
        }
	}

	
    /**
     * Can be called to load a custom setting that should be merged to the base settings. If there is a conflict, custom
     * settings will override to base settings.
     *
     * @param customValidationProps the custom validation props
     */
    public void loadCustomConfiguration( final Properties customValidationProps ) {
    	// iqproperties must be non-null whenever customValidationProps has entries, since entries
    	// are put into it.
    	mergeProperties( iqproperties, customValidationProps );
    }
	
    /**
     * Merge properties.
     *
     * @param properties the properties
     * @param customproperties the customproperties
     */
    private void mergeProperties( final Properties properties, final Properties customproperties ) {
    	if ( customproperties != null ) {
			Iterator<Object> i = customproperties.keySet().iterator();				
			while( i.hasNext()) {
				// Keys must be Strings; any other key type fails this cast.
				String key = (String) i.next();
				String value = customproperties.getProperty(key);
				properties.put( key, value);
			}
    	}   	
    }
    
    /**
     * This method loads a properties file from the classpath, also looking in the '.esapi' and 'resources' folders.
     *
     * @param fileName the file name
     * @return the properties from classpath
     * @throws IllegalArgumentException if a non-custom file could not be loaded
     */
    private Properties loadConfigurationFromClasspath( String fileName ) throws IllegalArgumentException {
        Properties result = null;
        InputStream in = null;
        
		// Loaders are tried in this order, and null loaders are skipped.
		final ClassLoader[] loaders = new ClassLoader[]{
				Thread.currentThread().getContextClassLoader(),
				ClassLoader.getSystemClassLoader(),
				this.getClass().getClassLoader()
		}; // order matters
		ClassLoader currentLoader = null;
		// The first loader that finds and reads the file wins; one that fails to read it resets
		// the result to null and the next loader is tried.
		for (int i = 0; i < loaders.length; i++) {
			if (loaders[i] == null) continue;
			currentLoader = loaders[i];
			try {
				in = loaders[i].getResourceAsStream(fileName);
				// Per loader the lookup order is the bare name, then ".esapi/", then "resources/".
				if (in == null) {
					// try .esapi resource folder
					in = currentLoader.getResourceAsStream(".esapi/" + fileName);
				}
				if (in == null) {
					// try resources resource folder
					in = currentLoader.getResourceAsStream("resources/" + fileName);
				}
				if ( in != null ) {
					result = new Properties();
					result.load( in );	// Can throw IOException
		    		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_SUCCESS, "Successfully loaded " + fileName + " via the classpath!");
					break;
				}
			} catch(Exception ex){
				result = null;
			} finally {
				try { in.close(); } catch(Exception ex){}
			}
		}
        // Only non-custom files are mandatory here; a missing "*_custom.properties" file returns
        // null.
        if ( result == null && ( fileName == null || fileName != null && fileName.indexOf( "_custom.properties" ) == -1 ) )
        	throw new IllegalArgumentException( "Failed to load " + fileName + " as a classloader resource.");

        return result;
    }

	@Override
	public Pattern getValidationPattern( String key ) {

		// A missing key gives "", which returns null below without touching the cache.
		String value = getESAPIProperty( "Validator." + key, "" );
		// The cache is static and keyed by regex text, not by property key, so two keys with the
		// same regex share one compiled Pattern across all instances.
		Pattern p = patternCache.get(value);
		if ( p != null ) return p;
		if ( value == null || value.equals( "" ) ) return null;

		try {
			Pattern q = Pattern.compile( value );
			patternCache.put( value, q);
			return q;
		} catch(PatternSyntaxException e) {
    		// Invalid patterns are not cached, so each later call recompiles and logs again.
    		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_FAILURE, "SecurityConfiguration for " + key + " not a valid regex in ESAPI.properties. Returning null", e );
			return null;
		}
	}	
    
	/**
	 * {@inheritDoc}
	 * 
	 * Looks up the property in the loaded properties and returns that
	 * property value, or the default if it is not set.
	 *
	 * @param key the property name
	 * @param def the default value
	 * @return the esapi property
	 */
    @Override
	protected String getESAPIProperty( final String key, final String def ) {
		//if we could not load anything then just use the default method
		if (iqproperties == null) return super.getESAPIProperty(key, def);
		
		String value = iqproperties.getProperty(key);
		if (value == null) {
    		// A missing key is logged at info level, not treated as an error.
    		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_SUCCESS, "SecurityConfiguration for " + key + " not found in ESAPI.properties. Using default: " + def);
			return def;
		}
		return value;
    }
	
	@Override
    protected boolean getESAPIProperty( final String key, final boolean def) {
		//if we could not load anything then just use the default method
		if (iqproperties == null) return super.getESAPIProperty(key, def);
		
		String property = iqproperties.getProperty(key);
        if ( property == null) {
    		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_SUCCESS, "SecurityConfiguration for " + key + " not found in ESAPI.properties. Using default: " + def);
        	return def;
        }
        // Accepts "true"/"yes" and "false"/"no" in any case; any other text yields the default,
        // e.g. "1" returns def.
        if ( property.equalsIgnoreCase( "true") || property.equalsIgnoreCase( "yes") ) return true;
        if ( property.equalsIgnoreCase( "false") || property.equalsIgnoreCase( "no") ) return false;
		if ( logger.isInfoEnabled() ) logger.info( Logger.EVENT_SUCCESS, "SecurityConfiguration for " + key + " not either \"true\" or \"false\" in ESAPI.properties. Using default: " + def);
        return def;
	}
    
    /**
     * This method should only be called AFTER the logger has been initialized.
     *
     * @return true, if properties should be printed
     */
    protected boolean shouldPrintProperties() {
    	// Reads through getESAPIProperty, which logs, hence the requirement that the logger exists
    	// first.
    	return getESAPIProperty( "ESAPI.printProperties", false );
    }

	/**
	 * Gets the iqproperties.
	 *
	 * @return the iqproperties
	 */
	public Properties getIqproperties() {
		return iqproperties;
	}

	/**
	 * Sets the iqproperties.
	 *
	 * @param iqproperties the new iqproperties
	 */
	public void setIqproperties(Properties iqproperties) {
		this.iqproperties = iqproperties;
	}


}
