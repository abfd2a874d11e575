/*
 * Splits a raw pay result on semicolons and keeps the brace contents of the status and result
 * parts.
 */
package com.evnorex.smartbaby.pays;

/**
 * The result string of a pay call, resultStatus={..};memo={..};result={..}, of which the status and the
 * result are read (the text between their braces).
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null)
			return;
		for (String part : rawResult.split(";")) {
			// resultStatus is tested first because it also starts with "result"; in the other
			// order the status part would land in result.
			if (part.startsWith("resultStatus"))
				resultStatus = valueOf(part, "resultStatus");
			else if (part.startsWith("result"))
				result = valueOf(part, "result");
		}
	}

	private static String valueOf(String part, String key) {
		String prefix = key + "={";
		// Takes the text between "key={" and the last "}", so "result={ok}" gives "ok".
		return part.substring(part.indexOf(prefix) + prefix.length(), part.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
