/*
 * Calls a SOAP web service at an address read from the "lesUrl" property and exposes its session
 * operations as futures. callService builds an envelope holding the method element, with one child
 * per parameter in insertion order. It posts the envelope asynchronously and unwraps the reply
 * down to the method's "return" element. The future fails on a non-200 status, on an unparsable or
 * unexpected reply, or when an "error" child sits under "response". The public methods fill
 * parameter maps and then either pass the element on or complete their own future with its text.
 */
package com.syneza.modeller.service;

import com.syneza.modeller.util.PropertiesUtil;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class LesService
{
    /**
     * Read once, when each instance is created.
     */
    private final String lesUrl = PropertiesUtil.readProperty("lesUrl");

    /**
     * A LinkedHashMap keeps the children in the order the parameters were put. Any exception
     * raised while building the request is returned as a failed future rather than thrown, so
     * callers see every failure through the future.
     */
    private CompletableFuture<Element> callService(String url, String method, LinkedHashMap<String, String> params)
    {
        try
        {
            // Create SOAP request
            Namespace envelopeNs = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
            Namespace methodNs = Namespace.getNamespace("tempuri", "http://tempuri.org/");

            Element envelope = new Element("Envelope", envelopeNs);
            Element body = new Element("Body", envelopeNs);
            // The method name becomes the element's local name, and the reply is looked up as that
            // name plus "Response".
            Element methodElement = new Element(method, methodNs);

            params.forEach((key, value) -> {
                Element paramElement = new Element(key, methodNs);
                paramElement.setText(value);
                methodElement.addContent(paramElement);
            });

            body.addContent(methodElement);
            envelope.addContent(body);

            Document soapRequest = new Document(envelope);

            // Convert soapRequest to String
            XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());
            String xmlString = xmlOutput.outputString(soapRequest);

            // Build HTTP Request
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .header("SOAPAction", "")
                    .POST(HttpRequest.BodyPublishers.ofString(xmlString))
                    .build();

            // Send request and handle response
            return HttpClient.newHttpClient()
                    .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(resp ->
                    {
                        // Any other status, including other 2xx codes, fails with the status and
                        // the body text.
                        if (resp.statusCode() == 200)
                        {
                            // Handle response
                            try
                            {
                                String bodyText = resp.body();
                                // SOAP responses carry no DTD, so doctype declarations are rejected
                                SAXBuilder saxBuilder = new SAXBuilder();
                                saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                Document responseDoc = saxBuilder.build(new StringReader(bodyText));
                                // The path is Envelope, Body, method+"Response", "return", using
                                // the request's namespaces. JDOM's getChild returns null for a
                                // missing element, so the next call throws NullPointerException,
                                // and the catch below wraps it.
                                Element returnElement = responseDoc.getRootElement().getChild("Body", envelopeNs).getChild(method + "Response", methodNs).getChild("return", methodNs);
                                // "response" and "error" are looked up with no namespace, unlike
                                // the elements above.
                                Element responseElement = returnElement.getChild("response");
                                if (responseElement != null)
                                {
                                    Element errorElement = responseElement.getChild("error");
                                    if (errorElement != null)
                                    {
                                        // This throw is inside the try, so the caller receives it
                                        // as the cause of "Error processing the SOAP response".
                                        throw new RuntimeException("Error making call to: " + method + " - " + errorElement.getText());
                                    }
                                }
                                return returnElement;
                            }
                            catch (Exception e)
                            {
                                throw new RuntimeException("Error processing the SOAP response", e);
                            }
                        }
                        else
                        {
                            // An exception thrown in thenApply completes the returned future
                            // exceptionally, wrapped in a CompletionException.
                            throw new RuntimeException("Error making call to: " + method + " - " + resp.statusCode() + " - " + resp.body());
                        }
                    });
        }
        catch (Exception e)
        {
            return CompletableFuture.failedFuture(e);
        }
    }

    public CompletableFuture<String> login(String username, String password)
    {
        // A separate future is completed from callService's outcome. A failure arrives in
        // exceptionally as the CompletionException from the earlier stages and is passed on
        // unchanged, so the original error is nested inside it.
        CompletableFuture<String> future = new CompletableFuture<>();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("userAgent", "gModeller2 2024");
        params.put("version", "2024");
        callService(lesUrl, "InitializeWithVersion", params).thenAccept(response -> {
            // getText gives only the text directly inside the "return" element, not the text of
            // its children.
            future.complete(response.getText());
        }).exceptionally(ex -> {
            future.completeExceptionally(ex);
            return null;
        });
        return future;
    }

    public CompletableFuture<String> loginWithRememberMe(String token)
    {
        CompletableFuture<String> future = new CompletableFuture<>();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("token", token);
        params.put("userAgent", "gModeller2 2024");
        params.put("version", "2024");
        callService(lesUrl, "InitializeWithRememberMeToken", params).thenAccept(response -> {
            future.complete(response.getText());
        }).exceptionally(ex -> {
            future.completeExceptionally(ex);
            return null;
        });
        return future;
    }

    public CompletableFuture<String> getRememberMeToken(String sessionId)
    {
        CompletableFuture<String> future = new CompletableFuture<>();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("sessionId", sessionId);
        callService(lesUrl, "GetRememberMeToken", params).thenAccept(response -> {
            future.complete(response.getText());
        }).exceptionally(ex -> {
            future.completeExceptionally(ex);
            return null;
        });
        return future;
    }

    /**
     * Unlike the other calls, this one hands back callService's future and its raw return element.
     */
    public CompletableFuture<Element> clearRememberMeToken(String sessionId)
    {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("sessionId", sessionId);
        return callService(lesUrl, "ClearRememberMeToken", params);
    }
}
