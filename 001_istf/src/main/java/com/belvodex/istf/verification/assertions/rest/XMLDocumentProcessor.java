/*
 * Wraps an XML response body for assertions: the constructor reads the body as text and parses it
 * once into a DOM document, which every later call reads. getValueAsString and count run XPath
 * queries against that document, and getDiff compares it with expected XML text using XMLUnit and
 * returns the differences as text. The remaining interface operations throw
 * UnsupportedOperationException.
 */
package com.belvodex.istf.verification.assertions.rest;

import com.belvodex.istf.data.TestData;
import com.belvodex.istf.exceptions.IstfException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.builder.Input;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;

public class XMLDocumentProcessor implements IDocumentProcessor {

	/**
	 * Raw body text. It is read once in the constructor because reading a JAX-RS entity consumes
	 * it.
	 */
	private final String originalEntity;
	/**
	 * Set only by initDocument, so a constructed instance always holds a parsed document. No
	 * method in this class changes it.
	 */
	private Document document;

	/**
	 * Constant order follows the DOM node type codes 1 to 12, so code n maps to values()[n - 1];
	 * for example COMMENT_NODE, code 8, is at index 7.
	 */
	private enum xmlNodeTypes {
		ELEMENT_NODE, ATTRIBUTE_NODE, TEXT_NODE, CDATA_SECTION_NODE, ENTITY_REFERENCE_NODE, ENTITY_NODE, PROCESSING_INSTRUCTION_NODE,
		COMMENT_NODE, DOCUMENT_NODE, DOCUMENT_TYPE_NODE, DOCUMENT_FRAGMENT_NODE, NOTATION_NODE
	}

	/**
	 * If parsing fails, an IstfException leaves the constructor, so no instance with a null
	 * document is created.
	 */
	public XMLDocumentProcessor(Response response) {
        this.originalEntity = response.readEntity(String.class);
		initDocument();
	}

	private void initDocument() {
		try {
			final DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
			// the response entity is untrusted: do not resolve external entities or DTDs
			docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The text is turned into UTF-8 bytes so the parser decodes it from a byte stream.
			document = docBuildFactory.newDocumentBuilder().parse(new ByteArrayInputStream(originalEntity.getBytes("utf-8")));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new IstfException("Failed to extract XML document from response entity.", e);
		}
	}
	
    /**
     * A new XPath object is made on each call. The qName decides the kind of result, for example a
     * Node or null for NODE and a NodeList for NODESET. The Class argument only fixes T, and the
     * cast is unchecked. An invalid expression is wrapped in an IstfException.
     */
    protected <T> T evaluateXpath(String xpath, Class<T> type, QName qName) {
        final XPath xpathObj = XPathFactory.newInstance().newXPath();
        try {
            return (T) xpathObj.evaluate(xpath, document, qName);
        } catch (XPathExpressionException e) {
            throw new IstfException("XPath evaluation failed.", e);
        }
    }
    
	@Override
	public String getValueAsString(final String path) {
		// A path that matches nothing yields null here, returned as no value.
		final Node node = evaluateXpath(path, Node.class, XPathConstants.NODE);
		if (node == null) {
			return null;
		}
		// Elements, attributes and text nodes return their text content; for an element that is
		// all descendant text joined together. Any other node type, such as a comment or CDATA
		// section, throws.
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE: {
				return node.getTextContent();
			}
			default:
				throw new UnsupportedOperationException(
						"Processing for node type: " + xmlNodeTypes.values()[node.getNodeType() - 1].toString() + " is not supported.");
		}
	}

	@Override
	public int count(String path) {
		// A path that matches nothing gives an empty NodeList, so the count is 0.
		return evaluateXpath(path, NodeList.class, XPathConstants.NODESET).getLength();
	}

	@Override
	public String pathName() {
		return "XPath";
	}

	/**
	 * Returns an empty string when no differences are collected. Badly formed expected XML throws
	 * an IstfException whose message includes the expected text.
	 */
	@Override
	public String getDiff(String expectedContent) {
		// The parsed response is the control side of the comparison.
		Input.Builder actualData = Input.fromDocument(document);
		Input.Builder expectedData;
		try {
			// The expected content is XML text, so it is parsed from a reader rather than as a URI.
			expectedData = Input.fromDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(expectedContent))));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new IstfException(String.format("Expected xml:\"%1$s\" initialization failed.", expectedContent), e);
		}
		// Control is the actual response and test is the expected content. With ignoreWhitespace,
		// text is trimmed and whitespace-only text nodes are not compared.
		Diff myDiff = DiffBuilder.compare(actualData).withTest(expectedData).checkForSimilar().ignoreWhitespace().build();
		Iterable<Difference> allDifferences = myDiff.getDifferences();
		StringBuilder errorMessage = new StringBuilder();

		Iterator<Difference> iterator = allDifferences.iterator();
		while (iterator.hasNext()) {
			Difference next = iterator.next();
			// Each difference becomes one line. The path comes from the test (expected) side and
			// the value from the control (actual) side.
			errorMessage.append("{").append(String.format("\"type\":%1$s, ", next.getResult().name()))
					.append(String.format("\"path\":\"%1$s, ", next.getComparison().getTestDetails().getXPath()))
					.append(String.format("\"value\":%1$s", next.getComparison().getControlDetails().getValue())).append("}\n");
		}
		return errorMessage.toString();
	}

	/**
	 * mask, both adjust overloads, purgeAdjustments and getData all throw, so callers cannot
	 * change or extract data from XML documents.
	 */
	@Override
	public void mask(String path) {
		throw new UnsupportedOperationException("Operation is not yet supported for XML documents");

	}

	@Override
	public void adjust(String path, Object value) {
		throw new UnsupportedOperationException("Operation is not yet supported for XML documents");

	}

	@Override
	public void adjust(String path, String key, Object value) {
		throw new UnsupportedOperationException("Operation is not yet supported for XML documents");

	}

	@Override
	public void purgeAdjustments() {
		throw new UnsupportedOperationException("Operation is not yet supported for XML documents");
	}

	@Override
	public TestData getData() {
		throw new UnsupportedOperationException("Operation is not yet supported for XML documents");
	}
}
