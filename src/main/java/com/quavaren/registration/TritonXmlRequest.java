package com.quavaren.registration;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/**
 * A Triton loyalty API call: a GET, or a POST of an XML body. The answer is parsed into the given
 * handler, namespace aware as the handlers match element local names, and the handler is
 * delivered. Member calls are never cached.
 */
public class TritonXmlRequest extends Request<DefaultHandler> {

    private final String _body;
    private final DefaultHandler _handler;
    private final Response.Listener<DefaultHandler> _listener;

    public TritonXmlRequest(int method, String url, @Nullable String body, DefaultHandler handler, Response.Listener<DefaultHandler> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _body = body;
        _handler = handler;
        _listener = listener;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return _body != null ? _body.getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override
    protected Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new ByteArrayInputStream(response.data), _handler);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
        return Response.success(_handler, null);
    }

    @Override
    protected void deliverResponse(DefaultHandler response) {
        _listener.onResponse(response);
    }
}
