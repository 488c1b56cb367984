package com.telvovan.srfs.client;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Class that parses and holds information about a SrfsServer version and a
 * client version.
 * <p>
 * 
 */
public class SrfsVersionInformation
{

	/**
	 * The format string for build dates.
	 */
	public static final SimpleDateFormat buildDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	
	/**
	 * Token for build date.
	 */
	public static final String BUILD_DATE_TOKEN = "build_date";
	/**
	 * Token for firmware version.
	 */
	public static final String FIRMWARE_VERSION_TOKEN = "firmware";
	/**
	 * Token for FPGA version.
	 */
	public static final String FPGA_VERSION_TOKEN = "fpga";
	/**
	 * Token for icd version.
	 */
	public static final String ICD_VERSION_TOKEN = "icd";
	/**
	 * Token string for the device library.
	 */
	public static final String LIBRARY_TOKEN = "lib";
	/**
	 * Token for device serial number.
	 */
	public static final String SERIAL_NUMBER_TOKEN = "serial_number";
	/**
	 * Token for SrfsServer version.
	 */
	public static final String SRFS_VERSION_TOKEN = "srfs";

	/**
	 * ICD version of the client.
	 */
	protected double clientIcdVersion = -1;
	
	/**
	 * Minimum ICD version an SrfsServer must implement to work with this client.
	 */
	protected double clientMinimumIcdVersion = -1;
	
	/**
	 * Maximum ICD version an SrfsServer must implement to work with this client.
	 */
	protected double clientMaximumIcdVersion = -1;
	
	/**
	 * The SrfsServer version.
	 */
	protected double srfsVersion = -1;
	
	/**
	 * SrfsServer ICD version.
	 */
	protected double icdVersion = -1;
	/**
	 * The default device library used by the SrfsServer.
	 */
	protected String library = "unknown";
	
	/**
	 * The version of the default device library used by SrfsServer.
	 */
	protected double libraryVersion = -1;
	/**
	 * The firmware version of the device that the SrfsServer is serving.
	 */
	protected String firmwareVersion = "unknown";
	/**
	 * The FPGA version of the device that the SrfsServer is serving.
	 */
	protected double fpgaVersion = -1;
	/**
	 * The build date of the device that the SrfsServer is serving.
	 */
	protected long buildDate = 0;
	/**
	 * The serial number of the device that the SrfsServer is serving.
	 */
	protected String serialNumber = "unknown";

	/**
	 * Create the unparsed srfs version information block.
	 * @param minimumIcdVersion the minimum ICD version supported by the client
	 * @param maximumIcdVersion the maximum ICD version supported by the client
	 */
	public SrfsVersionInformation(double minimumIcdVersion, double maximumIcdVersion)
	{
		// The constructor does not set the client's own ICD version, so it stays -1.
		// isClientServerIcdMatch treats -1 as matching any server.
		clientMinimumIcdVersion = minimumIcdVersion;
		clientMaximumIcdVersion = maximumIcdVersion;
	}
	
	/**
	 * Check if the SrfsServer version is available.
	 * @return true if available, false otherwise
	 */
	public boolean isSrfsVersionAvailable()
	{
		// -1 is the unset marker, so a server that really reports -1 reads as unavailable. Exact
		// comparison works because the marker is assigned literally.
		return srfsVersion != -1;
	}
	
	/**
	 * Check if the SrfsServer ICD version is available.
	 * @return true if available, false otherwise
	 */
	public boolean isIcdVersionAvailable()
	{
		return icdVersion != -1;
	}
	
	/**
	 * Check if the device library is available.
	 * @return true if available, false otherwise
	 */
	public boolean isLibraryAvailable()
	{
		// The check ignores case, so a server reporting "UNKNOWN" also counts as unavailable.
		return !library.equalsIgnoreCase("unknown");
	}
	
	/**
	 * Check if the device library version is available.
	 * @return true if available, false otherwise
	 */
	public boolean isLibraryVersionAvailable()
	{
		return libraryVersion != -1;
	}
	
	/**
	 * Check if the device firmware version is available
	 * @return true if available, false otherwise
	 */
	public boolean isFirmwareVersionAvailable()
	{
		return !firmwareVersion.equalsIgnoreCase("unknown");
	}
	
	/**
	 * Check if the device FPGA version is available
	 * @return true if available, false otherwise
	 */
	public boolean isFpgaVersionAvailable()
	{
		return fpgaVersion != -1;
	}
	
	/**
	 * Check if the device build date is available
	 * @return true if available, false otherwise
	 */
	public boolean isBuildDateAvailable()
	{
		// 0 is the unset marker, so a build date that parses to epoch zero would read as
		// unavailable.
		return buildDate != 0;
	}

	
	/**
	 * Check if the device serial number is available
	 * @return true if available, false otherwise
	 */
	public boolean isSerialNumberAvailable()
	{
		return !serialNumber.equalsIgnoreCase("unknown");
	}
	
	/**
	 * Get the SrfsServer version
	 * @return The SrfsServer version
	 */
	public double getSrfsVersion()
	{
		return srfsVersion;
	}
	
	/**
	 * Get the ICD version that the SrfsServer supports
	 * @return The ICD version that the SrfsServer supports
	 */
	public double getIcdVersion()
	{
		return icdVersion;
	}
	
	/**
	 * Get the device library used by the SrfsServer.
	 * @return The device library used by the SrfsServer
	 */
	public String getLibrary()
	{
		return library;
	}

	/**
	 * Get the device library version.
	 * @return the device library version
	 */
	public double getLibraryVersion()
	{
		return libraryVersion;
	}
	
	/**
	 * Get the device firmware version that the SrfsServer is serving.
	 * @return the device firmware version that the SrfsServer is serving
	 */
	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}
	
	/**
	 * Get the device FPGA version that the SrfsServer is serving.
	 * @return the device FPGA version that the SrfsServer is serving
	 */
	public double getFpgaVersion()
	{
		return fpgaVersion;
	}
	
	/**
	 * Get the device build date that the SrfsServer is serving.
	 * @return The device build date that the SrfsServer is serving
	 */
	public long getBuildDate()
	{
		return buildDate;
	}
	
	/**
	 * Get the device serial number that the SrfsServer is serving.
	 * @return the device serial number that the SrfsServer is serving
	 */
	public String getSerialNumber()
	{
		return serialNumber;
	}
	
	/**
	 * Check whether the client ICD version is the same as 
	 * the ICD version of the SrfsServer it is a client for.
	 * @return True if the version numbers match, false otherwise
	 */
	public boolean isClientServerIcdMatch()
	{
		// If the client ICD version is unavailable, they match
		boolean matches = true;
		if (clientIcdVersion != -1)
		{
			if (!isIcdVersionAvailable())
			{
				matches = false;
			}
			else if (clientIcdVersion != getIcdVersion())
			{
				// This is exact equality of parsed doubles: "1.2" and "1.20" match, but "1.2" and
				// "1.21" do not.
				matches = false;
			}
		}
		return matches;
	}
	
	/**
	 * Get client version of the ICD
	 * @return the client version of the ICD
	 */
	public double getClientIcdVersion()
	{
		return clientIcdVersion;
	}
	
	/**
	 * Get the minimum client ICD version supported
	 * @return the minimum client ICD version
	 */
	public double getClientMinimumIcdVersion()
	{
		return clientMinimumIcdVersion;
	}
	
	/**
	 * Get the maximum client ICD version supported
	 * @return the maximum client ICD version
	 */
	public double getClientMaximumIcdVersion()
	{
		return clientMaximumIcdVersion;
	}
	
	/**
	 * Parse the srfs_version command into a srfs version info object.
	 * @param minimum the minimum client icd version supported
	 * @param maximum the maximum client icd version supported
	 * @param s the reply of the srfs_version command
	 * @return the parsed srfs version info
	 */
	public static SrfsVersionInformation parse(double minimum, double maximum, String s)
	{
		SrfsVersionInformation r = new SrfsVersionInformation(minimum, maximum);
		String[] vars = {SRFS_VERSION_TOKEN, 
						  ICD_VERSION_TOKEN, 
						  FIRMWARE_VERSION_TOKEN, 
						  FPGA_VERSION_TOKEN, 
						  BUILD_DATE_TOKEN, 
						  SERIAL_NUMBER_TOKEN};
		Map<String, String> varMap = new HashMap<String, String>();
		// split(" ") keeps empty strings for doubled or leading spaces. They match no name and are
		// passed over one at a time.
		String[] tokens = s.split(" ");
		for(int i = 0; i < tokens.length; i++)
		{
			// Any token containing "lib" is taken as the library name, case-sensitively, and the
			// next token as its version. For example, "libfoo 2.5" gives library "libfoo" and
			// version 2.5.
			if (tokens[i].contains(LIBRARY_TOKEN))
			{
				r.library = tokens[i];
				try
				{
					r.libraryVersion = Double.parseDouble(tokens[i+1]);
				}
				catch(Exception e){}
				// The version slot is consumed even when it did not parse, which leaves
				// libraryVersion at -1.
				i = i + 1;
				if (i >= tokens.length)
				{
					break;
				}
			}
			for(String var : vars)
			{
				if (tokens[i].equalsIgnoreCase(var) && i + 1 < tokens.length)
				{
					// Every recognised name must be followed by a value token; a name in last
					// position is ignored. Names match case-insensitively, and a repeated name
					// keeps its last value.
					varMap.put(var, tokens[i+1]);
					// Stepping past the value keeps a value such as "icd" from being read as a
					// name.
					i = i + 1;
					break;
				}
			}
		}
		
		// Each value is applied only if it is present and parses. Otherwise the field keeps its
		// marker: -1 for numbers, "unknown" for strings, 0 for the build date.
		if (varMap.get(SRFS_VERSION_TOKEN) != null)
		{
			try
			{
				r.srfsVersion = Double.parseDouble(varMap.get(SRFS_VERSION_TOKEN));
			}
			catch(Exception e){}
		}
		
		if (varMap.get(ICD_VERSION_TOKEN) != null)
		{
			try
			{
				r.icdVersion = Double.parseDouble(varMap.get(ICD_VERSION_TOKEN));
			}
			catch(Exception e){}
		}
		
		if (varMap.get(FIRMWARE_VERSION_TOKEN) != null)
		{
			try
			{
				// Firmware version and serial number are kept as the raw token, with no parsing.
				r.firmwareVersion = varMap.get(FIRMWARE_VERSION_TOKEN);
			}
			catch(Exception e){}
		}
		
		if (varMap.get(FPGA_VERSION_TOKEN) != null)
		{
			try
			{
				r.fpgaVersion = Double.parseDouble(varMap.get(FPGA_VERSION_TOKEN));
			}
			catch(Exception e){}
		}
		
		if (varMap.get(BUILD_DATE_TOKEN) != null)
		{
			try
			{
				// The build date is read with the pattern yyyy_MM_dd_HH_mm_ss in the default time
				// zone and stored as epoch milliseconds.
				r.buildDate = buildDateFormat.parse(varMap.get(BUILD_DATE_TOKEN)).getTime();
			}
			catch(Exception e){}
		}
		
		if (varMap.get(SERIAL_NUMBER_TOKEN) != null)
		{
			try
			{
				r.serialNumber = varMap.get(SERIAL_NUMBER_TOKEN);
			}
			catch(Exception e){}
		}
		
		// If the server reported no ICD version, treat it as zero
		if (r.icdVersion == -1)
		{
			// After this, isIcdVersionAvailable() is always true for a parsed object, and a server
			// that sent no icd compares as version 0.
			r.icdVersion = 0;
		}
		
		return r;
	}

	@Override
	public String toString()
	{
		return "SrfsVersionInformation{" +
				"clientIcdVersion=" + clientIcdVersion +
				", clientMinimumIcdVersion=" + clientMinimumIcdVersion +
				", clientMaximumIcdVersion=" + clientMaximumIcdVersion +
				", srfsVersion=" + srfsVersion +
				", icdVersion=" + icdVersion +
				", library=" + library +
				", libraryVersion=" + libraryVersion +
				", firmwareVersion=" + firmwareVersion +
				", fpgaVersion=" + fpgaVersion +
				", buildDate=" + buildDate +
				'}';
	}
}
