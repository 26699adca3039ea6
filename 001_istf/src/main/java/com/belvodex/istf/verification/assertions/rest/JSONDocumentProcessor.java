/*
 * Parses a response body once as JSON and answers path queries on it with JsonPath. The raw text
 * is kept so that masks and adjustments, which edit the parsed document in place, can be dropped
 * by parsing it again. Comparison turns a JSON Patch between an expected text and the current,
 * possibly edited, document into one readable line per operation. Data extraction converts the
 * current document into nested maps and lists of strings.
 */
package com.belvodex.istf.verification.assertions.rest;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.data.TestDataException;
import com.belvodex.istf.data.impl.SimpleDataProvider;
import com.belvodex.istf.exceptions.IstfException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.flipkart.zjsonpatch.JsonDiff;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import net.minidev.json.JSONArray;

public class JSONDocumentProcessor implements IDocumentProcessor {

	private DocumentContext jsonDocument;
	private final String originalJson;

	public JSONDocumentProcessor(Response response) {
		// The entity is read once here; later queries work only on the kept text and its parsed
		// form.
		this.originalJson = response.readEntity(String.class);
		initJsonDocument();
	}

	private void initJsonDocument() {
		jsonDocument = JsonPath.parse(originalJson);
	}

	@Override
	public String getValueAsString(String pathExpression) {
		Object actualValue = jsonDocument.read(pathExpression);
		// A query with several matches yields only its first match, so "$.items[*].id" over ids 4
		// and 9 gives "4".
		if (actualValue instanceof JSONArray) {
			actualValue = ((JSONArray) actualValue).get(0);
		}
		return actualValue == null ? null : actualValue.toString();
	}

	@Override
	public int count(String pathExpression) {
		try {
			// A single non-array match counts as 1 and a missing path as 0; a definite path to an
			// empty array still names an existing node.
			Object context = jsonDocument.read(pathExpression);
			if (!(context instanceof JSONArray)) {
				return 1;
			}
			int size = ((JSONArray) context).size();
			// For example, "$.items[*]" over three elements gives 3, while "$.items" naming an
			// empty array gives 1 rather than 0.
			return JsonPath.isPathDefinite(pathExpression) ? Math.max(1, size) : size;
		} catch (PathNotFoundException ex) {
			return 0;
		}
	}

	@Override
	public String pathName() {
		return "JsonPath";
	}

	@Override
	public String getDiff(String expectedContent) {
		ObjectMapper jackson = new ObjectMapper();
		JsonNode expectedNode = null;
		JsonNode actualNode = null;
		try {
			expectedNode = jackson.readTree(expectedContent);
			actualNode = jackson.readTree(jsonDocument.jsonString());
		} catch (IOException e) {
			throw new IstfException("Problem trying to parse json content: " + expectedContent, e);
		}
		// The patch runs from expected to actual, so each "value" is what the response holds. For
		// a replace, the expected value is read back from the expected document at the same path.
		// Equal documents give an empty string.
		JsonNode patchNode = JsonDiff.asJson(expectedNode, actualNode);
		DocumentContext expectedDoc = JsonPath.parse(expectedNode.toString());
		StringBuilder errorMessage = new StringBuilder();
		Iterator<JsonNode> iterator = patchNode.elements();
		while (iterator.hasNext()) {
			JsonNode next = iterator.next();
			errorMessage.append("{")
					.append(String.format("\"operation\":%1s, ", next.get("op")))
					.append(String.format("\"path\":\"%1s, ", correctJsonPath(next.get("path").textValue())))
					.append(String.format("\"value\":%1s", next.get("value")))
					.append(next.get("op").toString().equals("\"replace\"") ? ", \"expected\":" + expectedDoc.read(correctJsonPath(next.get("path").textValue())) : "")
					.append("}\n");
		}
		return errorMessage.toString();
	}

	// converts a JSON Pointer (/a/0/b) into a JsonPath expression ($.a.[0].b)
	private String correctJsonPath(String jsonPath) {
		String corrected = "$";
		// The empty pointer is the whole document.
		if (jsonPath.isEmpty()) {
			return corrected;
		}
		// The leading slash is dropped before splitting, so "/items/12/name" becomes
		// "$.items.[12].name"; any all-digit segment is treated as an array index.
		jsonPath = jsonPath.substring(1);
		for (String el : jsonPath.split("/")) {
			corrected += "." + (el.matches("[0-9]+") ? "[" + el + "]" : el);
		}
		return corrected;
	}

	@Override
	public void mask(String path) {
		jsonDocument.delete(path);
	}

	@Override
	public void adjust(String path, Object value) {
		jsonDocument.set(path, value);
	}

	@Override
	public void adjust(String path, String key, Object value) {
		jsonDocument.put(path, key, value);
	}

	@Override
	public void purgeAdjustments() {
		// Reparsing the kept text discards every mask and adjustment made so far.
		initJsonDocument();
	}

	@Override
	public TestData getData() {
		Map<String, Object> data = readTestData(jsonDocument.jsonString());
		return new SimpleDataProvider(data);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> readTestData(String jsonString) {
		// Whole numbers are read as longs, so 7 stays "7" rather than "7.0".
		Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
		LinkedHashMap<?, ?> jsonData;
		try {
			jsonData = gson.fromJson(jsonString, LinkedHashMap.class);
		} catch (Exception e) {
			throw new TestDataException("Error reading response data", e);
		}
		return (Map<String, Object>) stringify(jsonData);
	}

	@SuppressWarnings("unchecked")
	private static Object stringify(Object value) {
		// Converts a parsed tree so that every leaf becomes its string form, keeping map key order
		// and list order. For example, {"n":7,"ok":true} becomes n="7" and ok="true", while a JSON
		// null stays null.
		if (value == null) {
			return null;
		}
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			Map<String, ?> mapValue = (Map<String, ?>) value;
			for (Map.Entry<String, ?> entry : mapValue.entrySet()) {
				map.put(entry.getKey(), stringify(entry.getValue()));
			}
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<?>) value) {
				list.add(stringify(o));
			}
			return list;
		}
		return value.toString();
	}

}
