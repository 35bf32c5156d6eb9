package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Loads an XML document, parses it with SAX into the handler, and delivers what
 * createFromXmlHandler builds from the handler's items. The charset of the Content-Type header,
 * if any, wins over the document's own declaration.
 */
public abstract class XmlRequest<T> extends Request<T> {

    private final XmlItemHandler _handler;
    private final Response.Listener<T> _listener;

    public XmlRequest(int method, String url, XmlItemHandler handler, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
    }

    /**
     * Runs on a worker thread, right after the handler has parsed the document.
     */
    protected abstract T createFromXmlHandler(XmlItemHandler handler);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        InputSource source = new InputSource(new ByteArrayInputStream(response.data));
        String charset = HttpHeaderParser.parseCharset(response.headers, null);
        if (charset != null) {
            source.setEncoding(charset);
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(source, _handler);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return Response.error(new ParseError(e));
        }
        return Response.success(createFromXmlHandler(_handler), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }
}
