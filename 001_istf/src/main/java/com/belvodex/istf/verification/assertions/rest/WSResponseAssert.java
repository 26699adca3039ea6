/*
 * Fluent assertions on a JAX-RS response: status, reason phrase, media type, emptiness, and checks
 * on the body by path expression or against an expected file. Body checks go through one document
 * processor, which is built lazily from the media subtype on first use (or supplied with
 * withProcessor) and then cached for the life of the assert. Because masks and adjustments edit
 * that processor's document, they shape every later path check and content comparison until
 * reverted is called. Expected files are read from a data root and, when test data is given,
 * rendered as FreeMarker templates before comparison.
 */
package com.belvodex.istf.verification.assertions.rest;

import com.belvodex.istf.config.ClassConfigurator;
import com.belvodex.istf.data.TestData;
import com.belvodex.istf.exceptions.IstfException;
import com.belvodex.istf.rest.TestDataWrapper;
import com.belvodex.istf.verification.assertions.AbstractGenericAssert;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * AssertJ API assertion class for REST web-service
 *
 */
@SuppressWarnings("restriction")
public class WSResponseAssert extends AbstractGenericAssert<WSResponseAssert, Response> {

	/**
	 * This prefix is joined directly to file names, so it needs a trailing separator. The static
	 * block below applies class configuration once, when the class loads.
	 */
	@ClassConfigurator.Configurable
	public static String REST_VERIFIER_DATA_ROOT = "src/test/resources/testdata/";
	
	private IDocumentProcessor documentProcessor;
	
	static {
		ClassConfigurator configurator = new ClassConfigurator(WSResponseAssert.class);
		configurator.applyConfiguration();
	}

	public WSResponseAssert(Response actual) {
		super(actual, WSResponseAssert.class);
	}

	private IDocumentProcessor getDocumentProcessor() {
		// The processor is created only once. The subtype is lowercased, so application/JSON and
		// application/json both pick the JSON processor; a missing media type or any subtype other
		// than json or xml throws.
		if (documentProcessor == null) {
			if (actual.getMediaType() == null || actual.getMediaType().getSubtype() == null) {
				throw new IllegalStateException("Cannot create document processor for null media type/subtype");
			}
			switch (actual.getMediaType().getSubtype().toLowerCase()) {
			case "json":
				documentProcessor = new JSONDocumentProcessor(actual);
				break;
			case "xml":
				documentProcessor = new XMLDocumentProcessor(actual);
				break;
			default:
				throw new IllegalStateException("Unsupported media type " + actual.getMediaType());
			}
		}
		return documentProcessor;
	}

	public WSResponseAssert hasStatus(int statusCode) {
		int actualStatusCode = getActual().getStatusInfo().getStatusCode();
		if (actualStatusCode != statusCode) {
			failWithMessage("Checked response status; expected: %1$s, actual: %2$s", statusCode, actualStatusCode);
		}
		return getSelf();
	}

	public WSResponseAssert hasReason(String reasonPhrase) {
		String actualReasonPhrase = getActual().getStatusInfo().getReasonPhrase();
		if (!actualReasonPhrase.equals(reasonPhrase)) {
			failWithMessage("Checked response reason; expected: %1$s, actual: %2$s", reasonPhrase, actualReasonPhrase);
		}
		return getSelf();
	}

	public WSResponseAssert hasMediaType(MediaType mediaType) {
		MediaType actualMediaType = getActual().getMediaType();
		if (!actualMediaType.equals(mediaType)) {
			failWithMessage("Checked response media type; expected: %1$s, actual: %2$s", mediaType, actualMediaType);
		}
		return getSelf();
	}

	public WSResponseAssert isEmpty() {
		// Passes when there is no entity, or when its length is zero or unknown, since JAX-RS
		// reports a missing length as -1.
		if (getActual().hasEntity() && getActual().getLength() > 0) {
			failWithMessage("Expected response to be empty");
		}
		return getSelf();
	}

	public WSResponseAssert pathValueIs(String pathExpression, String expectedValue) {
		String actualValue = getDocumentProcessor().getValueAsString(pathExpression);
		if (!Objects.equals(expectedValue, actualValue)) {
			failWithMessage("Checked value by %1$s %2$s; expected: <%3$s>, actual: <%4$s>",
					getDocumentProcessor().pathName(), pathExpression, expectedValue, actualValue);
		}
		return getSelf();
	}

	public WSResponseAssert valuesAre(Map<String, String> expectedValues) {
		String messageTemplate = "\n Value doesn't not match for key \"%s\" : expected \"%s\" but found \"%s\"";
		Map<String, String> actualValues = new HashMap<>();
		// Paths are resolved in a first pass, and a path that matches nothing fails at once. The
		// second pass gathers every mismatch into one message: expecting $.a=1 and $.b=2 against
		// a=1, b=3 reports only $.b.
		for (String path : expectedValues.keySet()) {
			if (getDocumentProcessor().count(path) > 0) {
				actualValues.put(path, getDocumentProcessor().getValueAsString(path));
			} else {
				failWithMessage("There is no value for the path: %s", path);
			}
		}
		StringBuilder errorMessage = new StringBuilder();
		for (Map.Entry<String, String> expectedEntry : expectedValues.entrySet()) {
			if (!Objects.equals(expectedEntry.getValue(), actualValues.get(expectedEntry.getKey()))) {
				errorMessage.append(String.format(messageTemplate, expectedEntry.getKey(), expectedEntry.getValue(),
						actualValues.get(expectedEntry.getKey())));
			}
		}
		String msg = errorMessage.toString();
		if (!msg.isEmpty()) {
			failWithMessage("%s", msg);
		}
		return getSelf();
	}

	public WSResponseAssert pathValueMatches(String pathExpression, String regex) {
		String actualValue = getDocumentProcessor().getValueAsString(pathExpression);
		// String.matches requires the whole value to match, so the regex "\d+" rejects "12a".
		if (!actualValue.matches(regex)) {
			failWithMessage("Expected value <%1$s> by %2$s %3$s to match regex <%4$s>", actualValue,
					getDocumentProcessor().pathName(), pathExpression, regex);
		}
		return getSelf();
	}

	public WSResponseAssert pathCountIs(String pathExpression, int count) {
		int actualCount = getDocumentProcessor().count(pathExpression);
		if (actualCount != count) {
			failWithMessage("Expected %1$s %2$s to match %3$s nodes but found %4$s", getDocumentProcessor().pathName(),
					pathExpression, count, actualCount);
		}
		return getSelf();
	}

	public WSResponseAssert pathExists(String pathExpression) {
		if (getDocumentProcessor().count(pathExpression) == 0) {
			failWithMessage("Expected %1$s %2$s to exist", getDocumentProcessor().pathName(), pathExpression);
		}
		return getSelf();
	}

	public WSResponseAssert pathDoesNotExist(String pathExpression) {
		// This uses the same count as pathExists, so a definite path to an empty JSON array counts
		// as existing.
		int count = getDocumentProcessor().count(pathExpression);
		if (count > 0) {
			failWithMessage("Expected %1$s %2$s to not exist but found %3$s matches",
					getDocumentProcessor().pathName(), pathExpression, count);
		}
		return getSelf();
	}

	public WSResponseAssert hasSameContentAs(String fileName) {
		return hasSameContentAs(fileName, null);
	}

	public WSResponseAssert hasSameContentAs(String fileName, TestData data) {
		String expectedContent = parseExpectedFile(fileName);
		// With null data, the file text is compared as read, without template processing.
		if (data != null) {
			expectedContent = processTemplate(expectedContent, data);
		}
		// The comparison uses the processor's current document, so masks and adjustments applied
		// before this call are reflected in the diff.
		String errors = getDocumentProcessor().getDiff(expectedContent);
		if (!errors.isEmpty()) {
			failWithMessage("%s", errors);
		}
		return getSelf();
	}

	public WSResponseAssert withProcessor(IDocumentProcessor processor) {
		// Replaces any processor already built, and its masks and adjustments go with it.
		this.documentProcessor = processor;
		return getSelf();
	}

	public WSResponseAssert masked(String path) {
		getDocumentProcessor().mask(path);
		return getSelf();
	}

	public WSResponseAssert adjusted(String path, Object value) {
		getDocumentProcessor().adjust(path, value);
		return getSelf();
	}

	public WSResponseAssert adjusted(String path, String key, Object value) {
		getDocumentProcessor().adjust(path, key, value);
		return getSelf();
	}

	public WSResponseAssert reverted() {
		getDocumentProcessor().purgeAdjustments();
		return getSelf();
	}

	public TestData getDocumentData() {
		return getDocumentProcessor().getData();
	}

	private String parseExpectedFile(String fileName) {
		try {
			// The bytes are decoded with the platform default charset.
			return new String(Files.readAllBytes(Paths.get(REST_VERIFIER_DATA_ROOT + fileName)));
		} catch (IOException e) {
			throw new IstfException("Problem trying to read json file: " + REST_VERIFIER_DATA_ROOT + fileName, e);
		}
	}

	private String processTemplate(String templateContent, TestData data) {
		StringWriter sw = new StringWriter();
		// Each call builds a fresh FreeMarker configuration, with the TestDataWrapper set as
		// object wrapper for the TestData passed to process.
		Configuration configuration = new Configuration(Configuration.VERSION_2_3_23);
		configuration.setDefaultEncoding("UTF-8");
		TestDataWrapper testDataWrapper = new TestDataWrapper(configuration.getIncompatibleImprovements());
		configuration.setObjectWrapper(testDataWrapper);
		try {
			Template template = new Template("default", templateContent, configuration);
			template.process(data, sw);
		} catch (IOException | TemplateException e) {
			throw new IstfException("Exception during template processing.", e);
		}
		return sw.toString();
	}

}
