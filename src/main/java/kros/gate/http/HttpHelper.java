/*
 * Builds HTTP responses for a web client and moves the event recoding table between the
 * application settings and XML. The send methods set content type, cache and cross-origin headers,
 * then write a JSON or binary body; makeError and makeAsk build JSON strings that can be passed on
 * as such a body. export walks every Event, reads its setting as a "blocked,contactId,message"
 * string (falling back to the event's own values) and serialises the rows to XML bytes, which
 * uploadBinary can send as a file download. importTable parses XML of that shape and writes each
 * row back under the same setting key and in the same three-part format, so both directions depend
 * on the key prefix built from BR_NAME.
 */
package kros.gate.http;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kros.common.server.settings.Settings;
import kros.common.toolbox.Log;
import kros.envelope.enums.Event;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Вспомогательный класс для работы с НТТР-ответами
 */
public class HttpHelper {
	
    /**
     * Part of every per-event settings key,
     * "broadcast:broadcast.TestBroadcast.context.event.<code>", used by both export and import;
     * changing it moves both to a different set of keys.
     */
    private final static String BR_NAME = "TestBroadcast";

    /**
     * Формирует ответ для веб-клиента в виде Json-объекта result.
     * @param resp - ответ
     * @param data - данные
     */
    public static void sendJson(HttpServletResponse resp, String data){
        try {
            // data is inserted unquoted, so it must already be a JSON value: "true" gives
            // {"result":true}, while the output of makeError gives a nested object
            // {"result":{"result":"error",...}}.
            String d = "{\"result\":" + data + "}";
            //вывод в поток содержимого
            resp.setContentType("application/json; charset=UTF-8");
            resp.addHeader("Cache-Control", "no-cache");
            resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
            resp.addHeader("Access-Control-Allow-Credentials", "true");
            resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
            resp.setStatus(200);
            resp.getWriter().write(d);
        } catch (IOException ignored) {}
    }

    /**
     * Формирует ответ для веб-клиента в виде Json-предсталения данных
     * @param resp - ответ
     * @param data - данные
     */
    public static void sendCustomJson(HttpServletResponse resp,String data){
        try{
            resp.setContentType("application/json; charset=UTF-8");
            resp.addHeader("Cache-Control", "no-cache");
            resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
            resp.addHeader("Access-Control-Allow-Credentials", "true");
            resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
            resp.setStatus(200);
            // The body is written exactly as given, with no "result" wrapper, so the caller
            // supplies the whole JSON text.
            resp.getWriter().write(data);
        } catch (IOException ex) {
            Log.log("HTTP", "request").error(ex, ex);
        }
    }

    /**
     * Создаёт JSON-объект с сообщением-ошибкой.
     * @param data - данные
     * @return JSON-объект
     */
    public static String makeError(String data){
        // Gson escapes quotes and control characters in data, so any text yields a valid object
        // such as {"result":"error","description":"..."}.
        JsonObject result = new JsonObject();
        result.addProperty("result", "error");
        result.addProperty("description", data);
        return result.toString();
    }

    /**
     * Создаёт JSON-объект с сообщением-вопросом.
     * @param data - данные
     * @return JSON-объект
     */
    public static String makeAsk(String data){
        // Same shape as makeError, but with result "ask", so the client can tell a question from
        // an error by the result field alone.
        JsonObject result = new JsonObject();
        result.addProperty("result", "ask");
        result.addProperty("description", data);
        return result.toString();
    }

    /**
     * Формирует ответ для веб-клиента в виде Json-объекта result error c указанием <b>description</b>.
     * @param resp - ответ
     * @param description - описание
     * @throws IOException ошибка вывода
     */
    public static void sendError(HttpServletResponse resp, String description) throws IOException {
        // Relies on sendJson wrapping the string in {"result": ... }: description "x" becomes
        // {"result":"error","description":"x"}. The description is not escaped, so it must not
        // contain quotes or backslashes.
        sendJson(resp, "\"error\",\"description\":\""+description+"\"");
    }

    /**
     * Формирует ответ для веб-клиента в виде Json-объекта result.
     * @param resp - ответ
     * @param data - данные
     * @param description - описание
     * @throws IOException ошибка вывода
     */
    public static void sendJson(HttpServletResponse resp, String data, String description) throws IOException {
        try{
            // data goes in as a raw JSON value and description inside quotes without escaping:
            // data "false", description "done" gives {"result":false,"description":"done"}.
            data = "{"
                    + "\"result\":" + data + ","
                    + "\"description\":\"" + description + "\""
            + "}";
            resp.addHeader("Content-Type", "text/html; charset=UTF-8");
            resp.addHeader("Cache-Control", "no-cache");
            // The length is counted in UTF-8 bytes, not characters, so it matches the body when
            // Cyrillic or other multi-byte text is present.
            resp.addHeader("Content-Length",""+data.getBytes(StandardCharsets.UTF_8).length);
            resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
            resp.addHeader("Access-Control-Allow-Credentials", "true");
            resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
            resp.setStatus(200);
            resp.getWriter().write(data);
            // Closing the writer ends the body; nothing else can be written to this response
            // afterwards.
            resp.getWriter().close();
        } catch (IOException ignored) {}
    }
    
    /**
     * Посылает бинарные данные.
     * @param req запрос.
     * @param resp ответ.
     * @param page данные.
     * @param name имя файла.
     * @param enc кодировка.
     * @throws IOException ошибка ввода-вывода.
     */
    public static void uploadBinary(HttpServletRequest req, HttpServletResponse resp, byte[] page, String name, String enc) throws IOException {

        //разбор запроса
        name = name==null || name.isEmpty()?"export.xml":name;
        // The remote address serves only as the log context if writing the body fails.
        String context = req.getRemoteAddr();
        String newName = "";
        try{
            // Takes everything after the first "export=" in the query string, including any later
            // parameters. When there is no query string or no "export=", the exception leaves
            // newName empty and the fixed name is used.
            newName = req.getQueryString().split("export=")[1]; //получение переданного имени
        } catch(Exception e) {}
        
        try{

            resp.addHeader("Content-Type", "application/octet-stream");

            // A name from the query is used only if it contains ".xml"; "export=my.xml" sends
            // filename=my.xml, while "export=data.txt" falls back to name.
            if(!newName.equals("") && newName.contains(".xml")) // если пользователь указал имя
                resp.addHeader("Content-Disposition", "attachment; filename="+newName);
            else resp.addHeader("Content-Disposition", "attachment; filename=" + name );//фикс. имя
            
            resp.addHeader("Content-Transfer-Encoding", "binary" );
            resp.addHeader("Cache-Control", "no-cache");
            // page.length is already a byte count, so the header matches exactly what is written
            // below.
            resp.addHeader("Content-Length",""+page.length);
            resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
            resp.addHeader("Access-Control-Allow-Credentials", "true");
            resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");

            if(req.getHeader("Origin")!=null){
                resp.addHeader("Access-Control-Allow-Origin", "Origin");
            }

            //вывод в поток содержимого
            resp.setStatus(200);
            // Everything is written in one call from the in-memory array, then flushed and closed,
            // so the whole file has to fit in memory.
            resp.getOutputStream().write(page);
            resp.getOutputStream().flush();
            resp.getOutputStream().close();
        } catch (IOException ex) {
            Log.log("HTTP", context).error(ex, ex);
        }
    }


    
    /**
     * Выгрузка таблицы перекодировки.
     * @param name - имя выгрузки.
     * @param output_encoding - кодировка.
     * @return XML-документ.
     * @throws SQLException ошибка работы с БД.
     * @throws TransformerConfigurationException ошибка трансформации.
     * @throws ParserConfigurationException ошибка парсинга.
     * @throws TransformerException ошибка трансформации.
     * @throws UnsupportedEncodingException ошибка в указанной кодировке.
     * @throws CharacterCodingException ошибка кодировки.
     */
    public static byte[] export(String name, String output_encoding) 
    throws SQLException, TransformerConfigurationException, ParserConfigurationException, 
            TransformerException, UnsupportedEncodingException, CharacterCodingException{
        
        // A null or empty encoding defaults to UTF-8, and the same value is used for both the XML
        // declaration and the writer, so the declared and actual encodings match.
        output_encoding = output_encoding == null || output_encoding.isEmpty() ? "utf-8" : output_encoding;
        
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder;
        docBuilder = docFactory.newDocumentBuilder();
            
        // корневой элемент
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("table");
        doc.appendChild(rootElement);
            
        // Fills the root "table" element with one row per event; -1 is written as id_watcher.
        doc = convertTableToXml(doc, rootElement, -1, name);
            
        // запись содержимого XML документа в массив байт
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Only sets the encoding named in the XML declaration; the bytes themselves are encoded by
        // the OutputStreamWriter below.
        transformer.setOutputProperty(OutputKeys.ENCODING, output_encoding);
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // An encoding name Java does not support makes this constructor throw
        // UnsupportedEncodingException, which leaves the method.
        StreamResult result = new StreamResult(new OutputStreamWriter(bos, output_encoding));

        // Вывод в result
        transformer.transform(source, result);
        // The bytes are the complete indented XML in output_encoding, ready to be sent with
        // uploadBinary.
        byte[] outputBytes = bos.toByteArray();
        
        return outputBytes;
    }
    
    /**
     * Создание XML-документа таблицы перекодировки.
     * @param doc XML-документ.
     * @param parent - корневой элемент документа.
     * @param watcherID - ID смотрителя.
     * @param name - имя выгрузки.
     * @return XML-документ с таблицей.
     */
    private static Document convertTableToXml(Document doc, Element parent, long watcherID, String name){
        // id and flags are fixed values; importTable reads only the name attribute back.
        parent.setAttribute("id", "1");
        parent.setAttribute("name", name);
        parent.setAttribute("flags", "0");
        parent.setAttribute("id_watcher", watcherID+"");

        Element rows = doc.createElement("rows");
        parent.appendChild(rows);

        for (Event event : Event.values()) {
            // The stored value is "blocked,contactId,message". When the key is missing, the
            // default is built from the event itself, so every event yields a row unless its value
            // has two parts or fewer.
            String[] arr = Settings.getInstance().get
            ("broadcast:broadcast." + BR_NAME + ".context.event." + event.getCode(),
             event.isBlocked() + "," + event.getContactId() + "," + event.getMessage())
             .split(",");

            // Commas inside the message split it further. Only the fourth part is joined back,
            // with ", ": "false,5,Door open,side A" gives message "Door open, side A", and any
            // fifth or later part is left out.
            if(arr.length>3)
                arr[2] += ", " + arr[3];

            // Three parts are needed: blocked, contact id and message. Shorter values are logged
            // and skipped.
            if (arr.length > 2) {
                //описание события
                JsonObject result = new JsonObject();
                result.addProperty("code", event.getCode());
            	result.addProperty("contactID", arr[1]);
            	result.addProperty("message", arr[2]);
            	result.addProperty("blocked", Boolean.parseBoolean(arr[0]));
            	result.addProperty("backgroundColor",
                    WebSocketToolbox.rgbToHex(event.getBgColor()));
            	result.addProperty("color",
                    WebSocketToolbox.rgbToHex(event.getColor()));
            } else {
                //неполная запись пропускается
                Log.log("WEBSocket", "Таблица перекодировки").error("Сообщение " + event.getCode() + " проигнорировано");
                // The skipped event gets no row in the XML, so importing this file later leaves
                // its setting untouched.
                continue;
            }

            //создание записи
            Element row = doc.createElement("row");
            rows.appendChild(row);
            // Every exported row is marked changed="true" and carries the event type and code;
            // importTable reads only the code attribute.
            row.setAttribute("changed", "true");
            row.setAttribute("type", event.getType().getCode() + "");
            row.setAttribute("code", event.getCode() + "");

            //сохранение атрибутов записи
            Element x = doc.createElement("cid");
            x.appendChild(doc.createTextNode(arr[1]));
            row.appendChild(x);
            x = doc.createElement("message");
            x.appendChild(doc.createTextNode(arr[2]));
            row.appendChild(x);
            x = doc.createElement("blocked");
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // stored text exports as false.
            x.appendChild(doc.createTextNode(Boolean.parseBoolean(arr[0])+""));
            row.appendChild(x);
        }
        return doc;
    }
    
    /**
     * Функция принимает XML-документ и сохраняет его в настройки.
     * @param xml - XML-документ.
     * @return результат
     * @throws Exception - ошибка.
     */
    public static boolean importTable(byte[] xml) throws Exception{
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // запрет DOCTYPE защищает от внешних сущностей
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // Becomes false only if some row throws while it is handled; rows skipped for an empty cid
        // or an unknown code leave it true.
        boolean withoutExceptions = true;
        //read xml string as a new document

        try(InputStream is = new ByteArrayInputStream(xml)) {

            Document doc = dBuilder.parse(is);
            doc.getDocumentElement().normalize();

            NodeList table = doc.getElementsByTagName("table");
            // Only the first table element supplies the name. If there is none, or it has no name
            // attribute, a null value makes this line throw, and the exception leaves the method.
            String fileName = table.item(0).getAttributes().getNamedItem("name").getTextContent();
            // An empty name keeps the current export name; any other value replaces it and signals
            // the settings change.
            if(!fileName.equals("")) {
                //изменение имени выгрузки
                Settings.getInstance().clear("kros:server.table.name");
                Settings.getInstance().put("kros:server.table.name", fileName);
                Settings.getInstance().signalUpdate();
            }     

            //прохожу по списку таблиц
            for(int i = 0; i < table.getLength(); i++) {
                Node nNode = table.item(i);
                NodeList nObjects = nNode.getChildNodes();

                //прохожу по перечню кодов из файла
                for(int k = 0; k < nObjects.getLength(); k++) {
                    Node nObject = nObjects.item(k);
                    // Only element children are checked; text and whitespace nodes between them
                    // are ignored.
                    if(nObject.getNodeType() == Node.ELEMENT_NODE && null != nObject.getNodeName()) {

                        switch (nObject.getNodeName()) {
                            case "rows":
                                NodeList nodeRows = nObject.getChildNodes();
                                for(int r = 0; r < nodeRows.getLength(); r++) {
                                    Node nodeRow = nodeRows.item(r);
                                    // Child nodes of rows that are not named "row", such as
                                    // whitespace text, are skipped.
                                    if (nodeRow.getNodeName().equals("row")) {
                                        //если найден код
                                        try {
                                            // A missing code attribute or a code that is not an
                                            // integer throws here; the catch below logs it and
                                            // marks the import as not fully successful.
                                            Event event = Event.getValue(Integer.parseInt(nodeRow.getAttributes().getNamedItem("code").getTextContent()));

                                            //считываю значения
                                            String cid = "", message = "";
                                            boolean blocked = false;
                                            NodeList n = nodeRow.getChildNodes();
                                            for (int l = 0; l < n.getLength(); l++) {

                                                Node no = n.item(l);
                                                // An element with no text, such as an empty cid, is
                                                // ignored, so that field keeps its default: empty
                                                // string or false.
                                                if (no.getNodeType() == Node.ELEMENT_NODE && null != no.getNodeName() && no.getFirstChild() != null && no.getFirstChild().getNodeValue() != null)
                                                    switch (no.getNodeName()) {
                                                        case "cid":
                                                            cid = no.getFirstChild().getNodeValue();
                                                            break;
                                                        case "message":
                                                            message = no.getFirstChild().getNodeValue();
                                                            break;
                                                        case "blocked":
                                                            blocked = Boolean.parseBoolean(no.getFirstChild().getNodeValue());
                                                            break;
                                                    }
                                            }
                                            // Rows with an empty cid, or whose code Event.getValue
                                            // did not match, are skipped without counting as an
                                            // error.
                                            if (!cid.equals("") && event != null) {
                                                //переустановка значений на считанные из xml-документа
                                                Settings.getInstance().clear("broadcast:broadcast." + BR_NAME + ".context.event." + event.getCode());
                                                // Stored in the same "blocked,cid,message" order
                                                // that convertTableToXml splits, so an import
                                                // followed by an export gives back the same values,
                                                // apart from messages containing more than one
                                                // comma.
                                                Settings.getInstance().put("broadcast:broadcast." + BR_NAME + ".context.event." + event.getCode(), blocked + "," + cid + "," + message);
                                                event.setBlocked(blocked);
                                                // Both signals are sent for each imported row, not
                                                // once per file.
                                                Settings.getInstance().saveSettingsSignal();
                                                Settings.getInstance().signalUpdate();
                                            }
                                        } catch (Exception ex) {
                                            // Only this row is dropped; the loop goes on to the
                                            // next row.
                                            Log.log("WEBSocket", "Таблица перекодировки").error("Сообщение " + nodeRow.getAttributes().getNamedItem("code") + " проигнорировано");
                                            Log.log("WEBSocket", "Таблица перекодировки").error(ex, ex);
                                            withoutExceptions = false;
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        // true means no row raised an exception; it does not mean that every row was applied.
        return withoutExceptions;
    }
}
