/*
 * Parses a WADL document from the text that the inherited read method returns for the URL. It then
 * walks its resources depth first and collects, for each full resource path, one Request per
 * supported HTTP method, with its query parameter names, media type and body fields. addResource
 * recurses, passing down the joined path and the query names gathered so far, so nested resources
 * inherit their parents' query parameters. The map, kept in discovery order, goes to write
 * together with the base URL stripped of its trailing slash.
 */
package com.belvodex.istf.rest.importers;

import com.belvodex.istf.exceptions.IstfException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Imports a WADL description: the resources' base, their nested paths, methods, query parameters
 * and request representations (whose parameters become the body fields).
 */
public class WadlImporter extends AbstractImporter {

    public WadlImporter(String user, String password, String templatesRoot) {
        super(user, password, templatesRoot);
    }

    public void importWadl(String url, String configName, String className) {
        Element application;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the parser's elements return null from getLocalName, and
            // children would then match nothing.
            factory.setNamespaceAware(true);
            application = factory.newDocumentBuilder().parse(new InputSource(new StringReader(read(url)))).getDocumentElement();
        } catch (Exception e) {
            // A failure to read the URL and a failure to parse are both wrapped here with the URL
            // in the message.
            throw new IstfException("Cannot parse the WADL " + url, e);
        }
        // Only the first resources element is used; a document without one fails here with
        // IndexOutOfBoundsException.
        Element resourcesElement = children(application, "resources").get(0);
        // A LinkedHashMap keeps the paths in document order; a path found again replaces the
        // earlier requests but keeps the first position.
        Map<String, List<Request>> resources = new LinkedHashMap<>();
        for (Element resource : children(resourcesElement, "resource")) {
            // Top-level resources start from an empty path, so each collected path begins with
            // "/".
            addResource(resource, "", new ArrayList<>(), resources);
        }
        write(StringUtils.removeEnd(resourcesElement.getAttribute("base"), "/"), resources, configName, className, url);
    }

    private void addResource(Element resource, String parentPath, List<String> parentQuery, Map<String, List<Request>> resources) {
        // Slashes at the join are collapsed, e.g. parent "/users/" and "/{id}" give "/users/{id}",
        // and parent "" and "users" give "/users".
        String path = StringUtils.removeEnd(parentPath, "/") + "/" + StringUtils.removeStart(resource.getAttribute("path"), "/");
        // The copy keeps one resource's own query names from leaking into its siblings.
        List<String> query = new ArrayList<>(parentQuery);
        query.addAll(queryParams(resource));
        List<Request> requests = new ArrayList<>();
        for (Element method : children(resource, "method")) {
            // The name is upper-cased so that "get" matches; names outside the inherited METHODS
            // set are skipped.
            String name = method.getAttribute("name").toUpperCase();
            if (!METHODS.contains(name)) {
                continue;
            }
            Request request = new Request(name);
            request.queryParams.addAll(query);
            for (Element body : children(method, "request")) {
                // Query parameters declared on the request element are added after those inherited
                // from the resources; duplicates are kept.
                request.queryParams.addAll(queryParams(body));
                for (Element representation : children(body, "representation")) {
                    // With several representations the last media type wins, while the fields of
                    // all of them are merged.
                    request.mediaType = representation.getAttribute("mediaType");
                    for (Element param : children(representation, "param")) {
                        // A prefixed string or date type, or an empty type, maps to "string", e.g.
                        // "xsd:string", "xs:dateTime" or ""; "xsd:int" and an unprefixed "string"
                        // map to "value". A repeated field name overwrites.
                        request.bodyFields.put(param.getAttribute("name"), param.getAttribute("type").matches(".*:(string|date.*)|") ? "string" : "value");
                    }
                }
            }
            requests.add(request);
        }
        // A resource with no supported method is left out of the map, but its child resources are
        // still visited.
        if (!requests.isEmpty()) {
            resources.put(path, requests);
        }
        for (Element child : children(resource, "resource")) {
            addResource(child, path, query, resources);
        }
    }

    /**
     * Only params with style "query" count; template, header and other styles are ignored.
     */
    private static List<String> queryParams(Element owner) {
        List<String> names = new ArrayList<>();
        for (Element param : children(owner, "param")) {
            if ("query".equals(param.getAttribute("style"))) {
                names.add(param.getAttribute("name"));
            }
        }
        return names;
    }

    /**
     * Looks only at direct children and compares local names, so any namespace prefix matches;
     * text and comment nodes are skipped.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
