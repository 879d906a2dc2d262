package com.evvovio.piper.util;

import java.util.Locale;

public class TemperatureConverter {

	public static String FAHRENHEIT_UNIT = "f";
	public static String CELSIUS_UNIT = "c";

	private String sourceUnit;
	private String targetUnit;
	private boolean needsConversion;
	
	public TemperatureConverter(String targetUnit) {
		this(CELSIUS_UNIT, targetUnit);
	}
	
	public TemperatureConverter(String sourceUnit, String targetUnit) {
		// A fixed locale keeps lowercasing stable in every device locale. Units are compared as
		// "f" and "c".
		this.sourceUnit = sourceUnit.toLowerCase(Locale.CANADA);
		setTargetUnit(targetUnit);
	}
	
	public void setTargetUnit(String targetUnit) {
		this.targetUnit = targetUnit.toLowerCase(Locale.CANADA);
		// Any target equal to the source disables conversion. Any other target that is not "f" is
		// treated as the other unit.
		this.needsConversion = !sourceUnit.equals(this.targetUnit);
	}
	
	public double toFahrenheit(double celsius) {
		// For example, 100 °C gives 100 * 9 / 5 + 32 = 212 °F.
		return celsius * 9.0 / 5.0 + 32.0;
	}

	public double toCelsius(double fahrenheit) {
		// For example, 212 °F gives (212 - 32) * 5 / 9 = 100 °C.
		return (fahrenheit - 32.0) * 5.0 / 9.0;
	}

	/**
	 * Conversion is needed when the target unit differs from the source unit
	 * 
	 * @param inputValue the temperature value to convert from the set target unit back to the internal source unit
	 * @return the converted temperature
	 * @see TemperatureConverter#convertToTarget(double)
	 */
	public double convertFromTarget(double inputValue) {
		double result = inputValue;
		
		if (needsConversion) {
			if (this.targetUnit.equals(FAHRENHEIT_UNIT)) {				
				result = toCelsius(inputValue);
			} else {				
				result = toFahrenheit(inputValue);
			}
		}
		return result;
	}

	/**
	 * Conversion is needed when the target unit differs from the source unit
	 * 
	 * @param inputValue the temperature value to convert from the internal source unit to the given target unit
	 * @return the converted temperature
	 * @see TemperatureConverter#convertFromTarget(double)
	 */
	public double convertToTarget(double inputValue) {
		double result = inputValue;
		
		if (needsConversion) {
			if (this.targetUnit.equals(FAHRENHEIT_UNIT)) {				
				result = toFahrenheit(inputValue);
			} else {				
				result = toCelsius(inputValue);
			}
		}
		return result;
	}
	
}
