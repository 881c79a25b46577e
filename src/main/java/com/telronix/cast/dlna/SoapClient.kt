package com.telronix.cast.dlna

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** A UPnP error a device answered with, e.g. 714 "Illegal MIME-type". */
class SoapFault(val code: Int, val text: String) : IOException("UPnP error $code: $text")

/** Calls UPnP actions; a seam so the renderer logic can run against any transport. */
interface SoapTransport {
    /**
     * Calls [action] of the service of type [service] at [controlUrl] and returns its out
     * arguments by name. Throws [SoapFault] when the device refuses, [IOException] when it
     * can't be reached.
     */
    fun call(controlUrl: String, service: String, action: String, args: List<Pair<String, String>>): Map<String, String>
}

/** SOAP 1.1 over HTTP, as every UPnP device speaks it. */
class SoapClient(private val timeoutMs: Int = 5_000) : SoapTransport {
    override fun call(controlUrl: String, service: String, action: String, args: List<Pair<String, String>>): Map<String, String> {
        val body = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
            append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
            append("<u:$action xmlns:u=\"$service\">")
            for ((name, value) in args) append("<$name>${Xml.escape(value)}</$name>")
            append("</u:$action></s:Body></s:Envelope>")
        }.toByteArray(Charsets.UTF_8)
        val http = URL(controlUrl).openConnection() as HttpURLConnection
        try {
            http.connectTimeout = timeoutMs
            http.readTimeout = timeoutMs
            http.requestMethod = "POST"
            http.doOutput = true
            http.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            http.setRequestProperty("SOAPACTION", "\"$service#$action\"")
            http.outputStream.use { it.write(body) }
            val code = http.responseCode
            val answer = (if (code >= 400) http.errorStream else http.inputStream)?.use(InputStream::readBytes)
                ?: throw IOException("HTTP $code from $controlUrl")
            return Xml.answer(answer, action, code)
        } finally {
            http.disconnect()
        }
    }
}

/** The few XML chores of UPnP: escaping, and reading answers and descriptions. */
internal object Xml {
    fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    fun parse(bytes: ByteArray): Element {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // Devices on the network are not trusted with external entities.
            setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
        }
        return factory.newDocumentBuilder().apply { setErrorHandler(null) }.parse(bytes.inputStream()).documentElement
    }

    fun children(e: Element): List<Element> =
        (0 until e.childNodes.length).mapNotNull { e.childNodes.item(it) as? Element }

    fun first(e: Element, name: String): Element? {
        val nodes = e.getElementsByTagNameNS("*", name)
        return if (nodes.length > 0) nodes.item(0) as Element else null
    }

    fun text(e: Element, name: String): String? = first(e, name)?.textContent?.trim()

    /** The out arguments of `<ActionResponse>`, or the UPnP error in a fault. */
    fun answer(bytes: ByteArray, action: String, httpCode: Int): Map<String, String> {
        val root = runCatching { parse(bytes) }.getOrElse { throw IOException("HTTP $httpCode, unreadable answer", it) }
        first(root, "Fault")?.let { fault ->
            throw SoapFault(text(fault, "errorCode")?.toIntOrNull() ?: 0, text(fault, "errorDescription") ?: text(fault, "faultstring") ?: "")
        }
        if (httpCode >= 400) throw IOException("HTTP $httpCode")
        val response = first(root, action + "Response") ?: throw IOException("No ${action}Response")
        return children(response).associate { it.localName to it.textContent }
    }
}
