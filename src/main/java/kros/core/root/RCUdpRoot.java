/*
 * Receives datagrams that start with a fixed eight-byte signature and rebuilds them into one
 * message per sender host. Once the message is complete, it sends an acknowledgement and picks a
 * handler from the message's first word. The handlers cover key signing, license authorization,
 * tariffs, module registration, update discovery and chunked download, web-user token sync, and
 * status queries. Replies go through the static send, which splits a buffer into
 * signature-prefixed parts carrying an index and a count byte; receive rebuilds exactly that
 * layout. The fragment map, the update-info queue, the active key and the last-request time are
 * static, so every instance and every client shares them. Downloads depend on call order: 0x70
 * sets the part count, 0x80 clears the buffer, and each 0x90 appends one block until the count is
 * reached and processUpgrade installs the archive.
 */
package kros.core.root;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kros.common.enums.ChannelType;
import kros.common.enums.Protocol;
import kros.common.exceptions.LicenseErrorException;
import kros.common.exceptions.OutOfBufferException;
import kros.common.interfaces.IConnector;
import kros.common.interfaces.IKrosGateUser;
import kros.common.interfaces.IKrosGateUserHandler;
import kros.common.interfaces.IReactor;
import kros.common.network.RCPrototype;
import kros.common.network.UDPConnector;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.Tariff;
import kros.common.tariff.primitives.TariffOption;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.Interval;
import kros.common.toolbox.JsonHelper;
import kros.common.toolbox.Key;
import kros.common.toolbox.Log;
import kros.core.stat.KrosStatus;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Расширение протоколо UDP для работы с SMPO-ROOT
 *
 */
public class RCUdpRoot extends RCPrototype {

    /**
     * Имя журнала
     */
    private String logName = "";

    /**
     * Сигнатура Smart Root в UDP пакете
     */
    private static final byte[] signature = new byte[]{0x19, 0x64, 0x02, 0x07, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF};
    /**
     *  Набор отклоненных ключей
     */
    private final static Set<String> rejected = new HashSet<>();
    
    /**
     * Принятые части пакетов по адресу отправителя
     */

    private static final Map<String, Map<Integer, byte[]>> packets = new ConcurrentHashMap<>();


    /**
     * Период запроса информации об обновлениях SMPO-ROOT
     */
    private final static long INFO_REQUEST_PERIOD = 21600 * 1000L;

    /**
     * Размер входного буфера для UDP соединений
     */
    private static final int UDP_BUFFER_SIZE = 8 * 1024; // 8k

    /**
     * Время последнего запроса к SMPOROOT
     */
    private static long lastInfoRequest = 0;
    
    /**
     * Список имен доступных обновлений
     */
    private final static Queue<String> infoQueue = new ConcurrentLinkedQueue<>();

    /**
     * Активный лицензионный ключ
     */
    private static Key validKey = null;
    
    /**
     * По умолчанию
     */
    public RCUdpRoot() {
        // Fills the descriptor fields inherited from RCPrototype; later handlers rely on logName
        // and ports from here.
        name = "UdpRoot";
        protocol = Protocol.UDP;
        // The revision keyword is stripped of its "$LastChangedRevision:" prefix and the dollar
        // signs, then parsed, so "$LastChangedRevision: 7325 $" gives version "1.2.7325"; text
        // without a number would make parseInt throw here in the constructor.
        version = "1.2." + Integer.parseInt(
                "$LastChangedRevision: 7325 $".replace("$LastChangedRevision:", "").replace("$", "").trim()
        );
        description = "Поддержка Сервера Лицензирования";
        // Only a default; load replaces it with the ports listed in settings.
        ports = new int[] {10000};
        ssl = false;
        protect = true;
        active = true;
        auto = true; 
        preloaded = true;
        channelType = ChannelType.Unknown;
        // Journal name used by every log call in receive and its helpers except send, which logs
        // to "watchdog".
        logName = "rc-" + name;
    }

    /**
     * Инициализация объекта
     *
     * @param context Контекст приложения
     * @return Признак успеха
     */
    @Override
    public boolean load(Map<String, Object> context) {
        // Ports are overridden only after the parent load succeeds; on failure the constructor
        // defaults stay and false is returned.
        if (super.load(context)) {
            // The port list is read as interval text, defaulting to "10000", the same as the
            // constructor value.
            String p = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", "10000");
            // The expanded Integer list is unboxed into the int array the base class uses.
            ports = ArrayUtils.toPrimitive(Interval.expandInterval(p).toArray(new Integer[0]));
            return true;
        }
        return false;
    }

    /**
     * Отправка очередного пакета из очереди, запроса об обновлениях или завершения сессии
     *
     * @param cc Канал связи
     * @param logContext Контекст журнала
     * @throws IOException Ошибка сети
     * @throws InterruptedException Прерывание потока
     * @throws LicenseErrorException Ошибка лицензии
     * @throws OutOfBufferException Ошибка буфера
     */

    private void sendOk(IConnector cc, String logContext) throws IOException, InterruptedException, LicenseErrorException, OutOfBufferException {
        // Sends at most one queued outgoing packet per call; the client has to come back to get
        // the next one.
        byte[] pt = Root.getInstance().getOutQueue().poll();
        if (pt != null) {
            ByteBuffer resp = new ByteBuffer(pt);
            send((UDPConnector)cc, resp);
            Log.log(logName, logContext).debug("Отправлен пакет");
        }
        else {
            // With the queue empty, an update-info request goes out at most once per
            // INFO_REQUEST_PERIOD (21600 s, six hours). lastInfoRequest is static, so the throttle
            // is shared by all clients; it starts at 0, so the first empty-queue call always sends
            // the request.
            if ( lastInfoRequest + INFO_REQUEST_PERIOD < System.currentTimeMillis() ) {
                // Code 0x60 with the current release; the client's answer comes back as code 0x60
                // and is handled by that case in receive.
                send((UDPConnector)cc, new ByteBuffer()
                        .putWord(0x60)
                        .putString(Root.getInstance().getCurrentServerRelease())
                );
                lastInfoRequest = System.currentTimeMillis();
                Log.log(logName, logContext).debug("Отправлен запрос на информацию об обновлениях");
            }
            else  {
                // Word 0 is the reply that ends the UDP session for the client.
                send((UDPConnector)cc, new ByteBuffer().putWord(0));
                Log.log(logName, logContext).debug("ROOT_OK: Завершение UDP сессии");
            }
        }
    }

    /**
     * Обработка пакета от UDP-клиента
     *
     * @param cc Канал связи 
     * @param context Контекст полученного сообщения 
     * @return Признак успеха
     */
    @Override
    public boolean receive(IConnector cc, Map<String, Object> context) {

        // Non-UDP connectors are declined with false; every later cast to UDPConnector depends on
        // this check.
        if ( cc.getProtocol() != kros.common.enums.Protocol.UDP ) return false;
        
        // The signature check below declines, with false, any datagram that is shorter than the
        // signature or differs in any of its bytes, so foreign traffic never reaches the fragment
        // map.
        byte[] raw = ((UDPConnector)cc).getDataPacket();

        //
        // Проверка сигнатуры
        //
        for ( int i=0; i< signature.length; ++i ) if ( i >= raw.length || raw[i] != signature[i] ) return false;

        InetAddress addr = ((UDPConnector)cc).getAddress();
        String logContext = addr.getHostAddress() + ":" + ((UDPConnector)cc).getPort();

        try {
            //
            // Извлекаем заголовок пакета
            //
            ByteBuffer p = new ByteBuffer(raw).setPos(signature.length);
            // Layout after the signature is one byte for the part index, one byte for the part
            // count, then the payload, which is the same layout send writes.
            int current = p.getByte();
            int count = p.getByte();
            byte[] block = p.getRest();

            // Fragments are grouped by host address only, without the port, and each host gets its
            // own concurrent map on first contact.
            if ( !packets.containsKey(addr.getHostAddress()) ) packets.put(addr.getHostAddress(), new ConcurrentHashMap<Integer, byte[]>());

            Map<Integer, byte[]> ps = packets.get(addr.getHostAddress());

            //
            // Если это не последний пакет - принимаем и выходим...
            //
            if ( current != count || block.length != 0 ) {
                // A datagram counts as a data part unless its index equals the count and its
                // payload is empty. That empty packet is the terminator send emits when
                // confirmation is on. For example, parts 0, 1 and 2 with count 3 are stored, and
                // index 3, count 3, empty triggers assembly. A repeated index overwrites the
                // earlier part instead of adding one.
                ps.put(current, block);
                Log.log(logName, logContext).debug("Получена часть пакета " + (current+1) + " из " + count);
                return true;
            }

            // A part is missing. Byte 7 after the signature tells send to resend the whole
            // message, and the map is dropped so the resent parts start from empty.
            if ( ps.size() != count ) {
                // Byte 7 is the only reply value send treats as failure.
                ByteBuffer packet = new ByteBuffer().append(signature).putByte(7);
                ((UDPConnector)cc).send(packet.getBuffer(), packet.length());
                Log.log(logName, logContext).warn("Запрос повторной передачи блока. Получено " + ps.size() + " частей из " + count);
                packets.remove(addr.getHostAddress());
                return true;
            }

            //
            // Последний пакет успешно принят, все составляющие получены
            // уведомим клиента о успешном приеме
            //
            ByteBuffer packet = new ByteBuffer().append(signature).putByte(1);
            ((UDPConnector)cc).send(packet.getBuffer(), packet.length());
            // The byte-1 acknowledgement has just gone out; any value other than 7 ends the
            // sender's retry loop.
            Log.log(logName, logContext).debug("Пакет получен полностью "+ count +" из "+ count);

            
            Log.log(logName, logContext).debug("Отправка подтверждения получения");
            
            //
            // Собираем полученнные пакеты в единый пакет
            //
            ByteBuffer packet1 = new ByteBuffer();
            // Parts are joined by index 0 to count-1, which matches the 0-based indexes send
            // writes; a part stored under another index would be skipped.
            for ( int i=0; i<count; ++i ) packet1.append(ps.get(i));
            
            //
            // Условие повторной передачи успешно выполнено
            // удаляем ненужное и переходим к дальнейшей обработке
            //
            packets.remove(addr.getHostAddress());

            //
            // Читаем имеющиеся ключи
            //
            List<String> keys = new ArrayList<>();
            // Key file names come from the working directory. Their position in this list is the
            // key index exchanged with the license server in the signing reply and in code 0xF0,
            // so both sides must see the same list.
            for (String s : (new File(System.getProperty("user.dir"))).list() ) {
                if ( s.endsWith(".key") ) keys.add(s);
            }
            
            
            // The first word of the assembled message selects the handler. Cases that break,
            // instead of returning, fall through to the key-signing block after the switch.
            int code = packet1.getWord();

            switch(code) {
                // A license request carries no fields of its own and goes straight to key signing.
                case 0x10: { // ROOT_REQUEST_LICENCE
                    break;
                }

                case 0x11 : { // ROOT_REQUEST_REGISTRATION
                    Log.log(logName, logContext).debug("ROOT_REQUEST_REGISTRATION: Получен модуль RootCoreLite@smpo-core.jar");
                    // The module bytes are installed through update only if the payload is
                    // non-empty and Root.init accepts it with the current validKey; the word-0
                    // confirmation is sent either way.
                    byte[] data = packet1.getBytes();
                    
                    if ( data.length > 0 && Root.getInstance().init(data, validKey) ) {
                        Root.getInstance().update(validKey, "RootCoreLite", "smpo-core.jar", data);
                    }
                    
                    // Подтверждение
                    ByteBuffer resp = new ByteBuffer().putWord(0);
                    send((UDPConnector)cc, resp);
                    Log.log(logName, logContext).debug("ROOT_REQUEST_REGISTRATION: Отправлено подтверждение");
                    
                    return true;
                }            

                // Test or expired key: when no key files exist the reply 0xA0 asks for a test key,
                // otherwise 0x10 asks for a key.
                case 0xDDDD: { // Тестовый ключ или истекший
                    ByteBuffer resp = new ByteBuffer();
                    if ( keys.isEmpty() ) {
                        resp.putWord(0xA0);
                        send((UDPConnector)cc, resp);
                        Log.log(logName, logContext).debug("Отправлен запрос на тестовый ключ");
                        return true;
                    }

                    resp.putWord(0x10);
                    send((UDPConnector)cc, resp);
                    Log.log(logName, logContext).debug("Отправлен запрос на ключ");
                    return true;
                }

                case 0x100: { // Истечение тестового периода или запрос подписи
                    // Drops this address's stored password. Without key files the test period is
                    // over and word 0 ends the session; otherwise one word is skipped and control
                    // falls through to signing.
                    RootDigits.getInstance().getDigits().remove(addr);
                    if ( keys.isEmpty() ) {
                        ByteBuffer resp = new ByteBuffer().putWord(0);
                        send((UDPConnector)cc, resp);
                        Log.log(logName, logContext).warn("Тестовый период истек");
                        return true;
                    }
                    packet1.getWord();
                    break;
                }

                // The error text is read and discarded, and no reply is sent.
                case 0xFFFF : { // ROOT_GET_ERROR. Будем считать ошибки не фатальными
                    packet1.getString();
                    return true;
                }

                case 0x70: { // ROOT_GET_PARTS_COUNT                    

                    // tmp has the form "version@nest", so "3.1@core" gives version "3.1" and nest
                    // "core". Text with no '@' makes index 1 throw, and the outer catch then ends
                    // the session with word 0.
                    String tmp = packet1.getString();

                    String version = tmp.split("@")[0];
                    String nest = tmp.split("@")[1];

                    int cnt = packet1.getWord();
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_PCOUNT: Получена информация о количесиве блоков для " + version + "@" + nest + ": " + cnt);

                    // The part count stored here is the limit case 0x90 compares against to know
                    // when the download is complete.
                    Root.getInstance().setPartsCount(cnt);
                    
                    // Запрос информации о размере обновления 
                    ByteBuffer resp = new ByteBuffer()
                                .putWord(0x80)
                                .putString(tmp);
                    // The reply 0x80 repeats the same "version@nest" to ask for the update size.
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_SIZE: Оправлен запрос на получение размера обновления для " + version + "@" + nest);

                    send((UDPConnector)cc, resp);
                    return true;
                }
                    
                case 0x80: { // ROOT_GET_SERVER_SIZE
                    String tmp = packet1.getString();

                    String version = tmp.split("@")[0];
                    String nest = tmp.split("@")[1];

                    // The size only feeds progress text; completion is judged by the part count,
                    // not by bytes.
                    long size = packet1.getDWord();
                    Root.getInstance().setUpgradeSize(size);

                    // The upgrade buffer is cleared only here, so 0x80 has to come before the
                    // first 0x90 or old data would be kept in front of the new blocks.
                    Root.getInstance().getUpgradeData().clear();

                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_SIZE: Размер обновления для " + version + "@" + nest + ": " + size + " байт");

                    // Запрос первого блока с данными
                    ByteBuffer resp = new ByteBuffer()
                                .putWord(0x90)
                                .putString(tmp)
                                .putWord(0);
                    
                    // Requests block 0, which starts the 0x90 loop.
                    send((UDPConnector)cc, resp);
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Оправлен запрос на получение обновления для " + version + "@" + nest + ": блок 0");
                    return true;                    
                }

                case 0x90: { // ROOT_GET_SERVER_PART
                    String tmp = packet1.getString();

                    String version = tmp.split("@")[0];
                    String nest = tmp.split("@")[1];                    

                    // Each block is appended in arrival order, and the next index is requested
                    // after it. With a part count of 3: after block 0 ask for 1, after block 1 ask
                    // for 2, after block 2 the index becomes 3, which is not below 3, so the
                    // archive is installed.
                    int part = packet1.getWord();
                    try {
                        // Прочитаем данные
                        byte[] data = packet1.getBytes();
                        
                        // Части соединяются в единое целое
                        Root.getInstance().getUpgradeData().append(data);
                        
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Получение обновления для " + version + "@" + nest + ": блок " + part);

                        ++part;
                        if ( part < Root.getInstance().getPartsCount()  ) { // Уже прочли, а это очередной блок
                            // A 100 ms pause before asking for the next block.
                            Thread.sleep(100);
                            ByteBuffer resp = new ByteBuffer()
                                        .putWord(0x90)
                                        .putString(tmp)
                                        .putWord(part);
                            send((UDPConnector)cc, resp);
                            // Progress uses integer division by 1024, so 5000 of 20480 bytes shows
                            // as 4 of 20 KB.
                            Root.getInstance().setServerStatus("Получено " + Root.getInstance().getUpgradeData().length() / 1024 + " из " + Root.getInstance().getUpgradeSize() / 1024 + " КБ");
                            Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Оправлен запрос на получение обновления для " + version + "@" + nest + ": блок " + part);
                            return true;
                        }

                        // All blocks are in: the archive is extracted and installed, then sendOk
                        // continues with queued packets, the info request, or the session end.
                        Root.getInstance().setServerStatus("Получено " + Root.getInstance().getUpgradeData().length() + " байт");
                        
                        // Уже все прочитали
                        // Читаем обновление
                        processUpgrade();
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Обновление завершено");
                        sendOk(cc, logContext);
                        return true;

                    }
                    catch ( OutOfBufferException e ) {
                        // Повторный запрос блока
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Повторный запрос блока " + part);

                        // The block could not be read. getBytes threw before the append and before
                        // the increment, so nothing was added and the same index is requested
                        // again.
                        ByteBuffer resp = new ByteBuffer()
                                    .putWord(0x90)
                                    .putString(tmp)
                                    .putWord(part);
                        send((UDPConnector)cc, resp);

                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_PART: Оправлен запрос на получение обновления для " + version + "@" + nest + ": блок " + part);
                        return true;                        
                    }                    
                }

                // Запуск регистрации
                case 0x800 : { // ROOT_START_REGISTRATION
                    // The current status monitor is saved. The wrapper passes each status message
                    // to it and also sends the message to the client as code 0x600 plus text. The
                    // finally block restores it, so the wrapper only lives for this call.
                    IReactor save = Root.getInstance().getStatusMonitor();
                    try {
                        Root.getInstance().setStatusMonitor(new IReactor() {
                            @Override
                            public Object handle(Object param) {
                                try {
                                    if ( save != null ) save.handle(param);
                                    // Send errors inside the wrapper are logged and not rethrown,
                                    // so registration keeps going even if one status message is
                                    // lost.
                                    RCUdpRoot.send((UDPConnector)cc, new ByteBuffer().putWord(0x600).putString(param.toString()));
                                    Log.log(logName, logContext).debug("ROOT_MESSAGE: "+ param);
                                } catch (IOException | OutOfBufferException | InterruptedException ex) {
                                    Log.log(logName, logContext).warn(ex,ex);
                                }
                                return null;
                            }
                        });
                        // Registration runs while the wrapper is installed, so its progress
                        // messages reach the client before the closing word 0.
                        Root.getInstance().register(true);
                        send((UDPConnector)cc, new ByteBuffer().putWord(0));
                        Log.log(logName, logContext).debug("ROOT_OK: Регистрация закончена");
                    } finally {
                        Root.getInstance().setStatusMonitor(save);
                    }
                    return true;
                }

                // Test request: code 0x700 is echoed back unchanged.
                case 0x700 : { // ROOT_TEST
                    send((UDPConnector)cc, new ByteBuffer().putWord(0x700));
                    return true;
                }                
                
                case 0x200 : { // ROOT_OK : конец передачи информации
                    // Ends the exchange by sending word 0 and a JSON snapshot of the refreshed
                    // server status in the default time zone.
                    send((UDPConnector)cc, new ByteBuffer()
                        .putWord(0x0)
                        .putString(
                            JsonHelper.createJsonPacket(TimeZone.getDefault(), new KrosStatus().refresh())
                        )
                    );
                    Log.log(logName, logContext).debug("ROOT_OK: Отправлено состояние сервера");
                    return true;
                }

                case 0x0300: { // ROOT_GET_LAST_VERSION
                    String[] ver = Root.getInstance().requestLastServerRelease("gate", Root.getInstance().getCurrentServerRelease());
                    
                    send((UDPConnector)cc, new ByteBuffer()
                        .putWord(0x0)
                        .putString(ver.length == 0 ? "0.0.0.0" : ver[0]));
                    Log.log(logName, logContext).debug("ROOT_OK: Отправлено версии сервера");
                    return true;
                }
                
                case 0x0400: { // ROOT_GET_VERSIONS_INFO
                    // News is requested only when a newer release exists; otherwise an empty
                    // string is sent after word 0.
                    String[] ver = Root.getInstance().requestLastServerRelease("gate", Root.getInstance().getCurrentServerRelease()) ;
                    String news = "";
                    if ( ver.length > 0 ) {
                        news = Root.getInstance().requestServerNews("gate", ver[0]);
                    }
                    send((UDPConnector)cc, new ByteBuffer()
                        .putWord(0x0)
                        .putString(news));
                    Log.log(logName, logContext).debug("ROOT_OK: Отправлены новости сервера");
                    return true;
                }                

                case 0x0500: { // ROOT_UPDATE_VERSION
                    IReactor save = Root.getInstance().getStatusMonitor();
                    try {                    
                        // The upgrade runs only when a newer release exists, with the same
                        // status-forwarding wrapper as registration. Word 0 is sent either way,
                        // and the monitor is restored in finally.
                        String[] ver = Root.getInstance().requestLastServerRelease("gate", Root.getInstance().getCurrentServerRelease()) ;
                        if ( ver.length > 0 ) {
                            Root.getInstance().setStatusMonitor(new IReactor() {
                                @Override
                                public Object handle(Object param) {
                                    try {
                                        if ( save != null ) save.handle(param);
                                        RCUdpRoot.send((UDPConnector)cc, new ByteBuffer().putWord(0x600).putString(param.toString()));
                                        Log.log(logName, logContext).debug("ROOT_MESSAGE: "+ param);
                                    } catch (IOException | OutOfBufferException | InterruptedException ex) {
                                        Log.log(logName, logContext).warn(ex,ex);
                                    }
                                    return null;
                                }
                            });
                            Root.getInstance().upgradeServerVersion("gate", ver[0]);
                        }                    
                        send((UDPConnector)cc, new ByteBuffer().putWord(0));
                        Log.log(logName, logContext).debug("ROOT_OK: Обновление версии отправлено");
                    } finally {
                        Root.getInstance().setStatusMonitor(save);
                    }
                    return true;
                }

                case 0x31 : { // ROOT_TARRIF
                    Log.log(logName, logContext).debug("ROOT_SET_VERSION_LITE: Получен тариф");
                    // Загружаем данные в коре
                    ITariff tariff = new Tariff().apply(packet1);
                    // Tariff.apply reads its fields from packet1 and moves its position on, so the
                    // option count that follows must be read only after it.
                    Root.getInstance().setTariff(tariff);

                    // The old options are cleared before the refill so options from an earlier
                    // tariff never remain.
                    Root.getInstance().getTariffOptions().clear();
                    int cnt = packet1.getWord();

                    Log.log(logName, logContext).debug("Tariff: " + Root.getInstance().getTariff().toString());

                    // Each option is parsed in sequence from the same buffer, so the sender's
                    // layout must match this read order exactly.
                    for ( int i=0; i<cnt; ++i ) {
                        ITariffOption o = new TariffOption().apply(packet1);
                        Root.getInstance().getTariffOptions().add(o);
                        Log.log(logName, logContext).debug("Tariff option: " + o.toString());
                    }

                    // Root gets the key chosen during authorization; code 0xF0 must come before
                    // this for validKey to be set.
                    Root.getInstance().setValidKey(validKey);

                    // Запрос на корневой модуль - RootCoreLite
                    ByteBuffer resp = new ByteBuffer()
                                .putWord(0x11);
                    // Asks for the root module with code 0x11; the answer is handled by the
                    // registration case above.
                    send((UDPConnector)cc, resp);
                    Log.log(logName, logContext).debug("ROOT_SET_VERSION_LITE: Отправлен запрос на корневой модуль ROOT_REQUEST_REGISTRATION");
                    return true;
                }
                
                case 0xF0 : { // Авторизация на сервере лицензирования
                    Log.log(logName, logContext).debug("Авторизация пройдена успешно");
                    // Layout: word key index, DWord expiry in seconds, name in windows-1251, and
                    // an optional DWord activation time in seconds; when that field is missing,
                    // activation is the current moment.
                    int index = packet1.getWord();
                    // Seconds become milliseconds, so 86400 becomes 86,400,000 ms.
                    Timestamp expired = new Timestamp(packet1.getDWord() * 1000L);
                    String name = packet1.getString("windows-1251");
                    Timestamp activated = new Timestamp(System.currentTimeMillis());
                    if ( !packet1.isEod() ) {
                        activated = new Timestamp(packet1.getDWord() * 1000L);
                    }
                    // With key files, the index chooses the file from the local list, and an index
                    // past its end throws to the outer catch. Without key files, a key is built
                    // from server.address, the name and both timestamps.
                    if ( !keys.isEmpty() ) {
                        validKey = new Key(System.getProperty("user.dir") + File.separatorChar + keys.get(index));
                        Root.getInstance().setLicenseActivated(activated);
                    }
                    else {
                        validKey = new Key(Settings.getInstance().get("server.address", "localhost"), name, activated, expired);
                        Root.getInstance().setLicenseActivated(activated);
                    }
                    // Reply 0x31 carries the Root version and server.uuid. When that setting is
                    // absent, a new random UUID is sent on each call.
                    ByteBuffer resp = new ByteBuffer()
                        .putWord(0x31)
                        .putDWord(Root.getInstance().getVersion()) // Серийный номер для Smart Root Lite
                        .putString(Settings.getInstance().get("server.uuid", UUID.randomUUID().toString()));
                    
                    send((UDPConnector)cc, resp);
                    Log.log(logName, logContext).debug("ROOT_SET_VERSION_LITE: Отправлена информация о номере версии");

                    return true;
                }

                case 0xB1: { // ROOT_GET_TOKENS
                    // The password was stored for this address by the signing block. It decrypts
                    // the payload, and the first decrypted string replaces it; the replacement
                    // then encrypts the reply.
                    String pass = RootDigits.getInstance().getDigits().get(addr);
                    ByteBuffer oldBb = new ByteBuffer(validKey.decryptAes(pass, packet1.getBytes()));
                    RootDigits.getInstance().getDigits().put(addr, oldBb.getString());
                    pass = RootDigits.getInstance().getDigits().get(addr);
                    // The next field is a long stored as id_cert in the remote cache, and the
                    // license data is flagged for update.
                    DBCore.getRemoteCache().put("id_cert", oldBb.getLong());
                    DBCore.setUpdateLicenseData(true);
                    Set<Long> users = new HashSet<>();
                    // Collects the ids of all current web users; any id not named in the payload
                    // is deleted below.
                    DBCore.getUsers().keySet().stream().filter(userID -> (DBCore.getUsers().get(userID).isWebArmUser())).forEachOrdered(userID -> {
                        users.add(userID);
                    });
                    while (oldBb.rest() > 0) {
                        // The rest of the payload is triples of login, password hash, and token
                        // source; each user is looked up through the handler in the context under
                        // "session.krosGateUserHandler".
                        IKrosGateUser user = ((IKrosGateUserHandler)context.get("session.krosGateUserHandler")).get(oldBb.getString());
                        user.setMd5Password(oldBb.getString());
                        user.setToken(DBCore.MD5(oldBb.getString()));
                        user.setWebArmUser(true);
                        user.setSuperUser(false);
                        user.update();
                        users.remove(user.getId());
                    }
                    // Users not named in the payload are marked deleted, saved, and removed from
                    // the DBCore cache.
                    for (Long userID : users) {
                        IKrosGateUser user = (DBCore.getUsers().get(userID));
                        user.setDeleted(true);
                        user.update();
                        DBCore.getUsers().remove(userID);
                    }
                    // The confirmation is word 0 encrypted with the new password and sent as code
                    // 0xC1.
                    ByteBuffer bb = new ByteBuffer(); bb.putWord(0);
                    send((UDPConnector) cc, new ByteBuffer().putWord(0xC1).putBytes(validKey.encryptAes(pass, bb.getBuffer())));
                    Log.log(logName, logContext).debug("ROOT_GET_TOKENS: Отправлен положительный ответ на токены");
                    return true;
                }

                case 0xC0: { // ROOT_SET_SERVER_VERSION
                    // Stores the description of one version under the nest, then either asks for
                    // the next queued version or, once the queue is empty, goes on through sendOk.
                    String tmp = packet1.getString();

                    String version = tmp.split("@")[0];
                    String nest = tmp.split("@")[1];
                
                    String text = packet1.getString();
                    
                    // The text is stored by its default-charset bytes under the key
                    // "version@nest".
                    Root.getInstance().store(validKey, nest, version + "@" + nest, text.getBytes());
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_VERSION: Получена информация о версиии " + version + "@" + nest);

                    if ( !infoQueue.isEmpty() ) {
                        // Отправка запроса на имя
                        String n = infoQueue.poll();
                        // Code 0xC0 and 0x60 work as a loop: each reply takes one name off
                        // infoQueue until it is empty.
                        send((UDPConnector)cc, new ByteBuffer()
                            .putWord(0xC0)
                            .putString(n)
                        );
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_NEWS: Запрос информации об обновлении " + n);
                    }
                    else {
                        sendOk(cc, logContext);
                    }

                    return true;
                }

                case 0x60: { // ROOT_GET_SERVER_VERSION  : Информация о возможном обновлении
                    // The queue is rebuilt from scratch for each list of versions.
                    infoQueue.clear();

                    // The format is entries separated by ';', each "list@nest" with the versions
                    // separated by commas. "1.0,1.1@a;2.0@b" queues "1.0@a", "1.1@a" and "2.0@b".
                    String name = packet1.getString();

                    // Для данного имени получаем список доступных обновлений
                    for ( String s : name.split(";") ) {
                        // An entry without '@' makes index 1 throw, and the outer catch ends the
                        // session with word 0.
                        String nest = s.split("\\@")[1];
                        String ver = s.split("\\@")[0];

                        for ( String r : ver.split(",") ) {
                            // Blank items, such as the one from a trailing comma, are skipped.
                            if ( !r.trim().isEmpty() ) infoQueue.add(r + "@" + nest);
                        }

                        // The raw comma list, for example "1.0,1.1", is stored under "versions"
                        // for each nest.
                        Root.getInstance().store(validKey, nest, "versions", ver.getBytes());
                    }
                    
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_VERSION: Получена информация о версиях обновлений");
                    Log.log(logName, logContext).debug("ROOT_GET_SERVER_VERSION: " + name);

                    if ( !infoQueue.isEmpty() ) {
                        // Отправка запроса на имя
                        String n = infoQueue.poll();
                        send((UDPConnector)cc, new ByteBuffer()
                            .putWord(0xC0)
                            .putString(n)
                        );
                        Log.log(logName, logContext).debug("ROOT_GET_SERVER_NEWS: Запрос информации об обновлении " + n);
                        return true;
                    }
                    else {
                        sendOk(cc, logContext);
                    }
                    return true;
                }

                // Unknown codes are accepted silently and get no reply.
                default : {
                    return true;
                }
            }

            // Only codes 0x10 and 0x100 with key files reach this block. It signs the server's
            // data with the first key file not in rejected and sends that file's index with the
            // signature.
            try {
                //
                // Пробуем подобрать ключ, который подходит сервер
                //
                int index = -1;
                for ( int i=0; i<keys.size(); ++i ) {
                    if ( !rejected.contains(keys.get(i)) ) {
                        index = i;
                        break;
                    }                        
                }

                if ( index != -1 ) {
                    // validKey now points at the chosen file and is used by the later tariff,
                    // token and storage steps.
                    validKey = new Key(System.getProperty("user.dir") + File.separatorChar + keys.get(index));
                    
                    // The bytes to sign come first. An optional "usr" marker followed by a string
                    // stores this address's password, built from that string plus a fixed suffix,
                    // for the later 0xB1 decryption.
                    byte[] digit = packet1.getBytes();
                    
                    if ( packet1.rest() > 0 ) {
                        if ( packet1.getString().equals("usr") ) RootDigits.getInstance().getDigits().put(addr, packet1.getString() + "staticStringForEncrypT") ;
                    }
                    
                    byte[] sign = validKey.signPacket(digit);
                    // Reply 0x20 carries the key index and the signature.
                    ByteBuffer resp = new ByteBuffer()
                        .putWord(0x20)
                        .putWord(index)
                        .putBytes(sign);
                    send((UDPConnector)cc, resp);
                    Log.log(logName, logContext).debug("Отправлена подпись");
                    return true;
                    
                }
                else {
                    // No usable key file: word 0 ends the session.
                    ByteBuffer resp = new ByteBuffer().putWord(0x00);
                    send((UDPConnector)cc, resp);
                    Log.log(logName, logContext).warn("Ни один ключ не принят сервером лицензирования");
                    return true;
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException | InvalidKeyException | SignatureException ex) {
                // Crypto failures are only logged; the method then returns true without a reply.
                Log.log(logName, logContext).error(ex,ex);
            }
        } catch (Exception ex) {
            // Any other failure, including bad indexes, malformed strings and I/O, drops this
            // address's password and tries to end the session with word 0.
            Log.log(logName, logContext).error(ex,ex);            
            RootDigits.getInstance().getDigits().remove(addr);

            try {
                // A failure of this closing send is logged as well, so receive itself never
                // throws.
                send((UDPConnector)cc, new ByteBuffer().putWord(0));
                Log.log(logName, logContext).debug("ROOT_OK: Завершение UDP сессии");
            }
            catch (Exception exx) {
                Log.log(logName, logContext).error(exx,exx);
            }
        }
        
        return true;
    }

    /**
     * Extracts the downloaded zip twice from the same buffer. The first pass goes into the scratch
     * folder xxx, which is cleared before and removed after, and an entry that fails to extract or
     * resolves outside the target stops the method there. The second pass writes the same entries
     * into the working directory.
     */
    private void processUpgrade() throws FileNotFoundException, IOException, LicenseErrorException {
        //
        // Распаковка во временную папку
        //
        String targetPath = System.getProperty("user.dir") + "/xxx/";
        // Removes leftovers from an earlier run so the first pass starts from an empty folder.
        removeFolder(new File(targetPath));

        ByteArrayInputStream bi = new ByteArrayInputStream(Root.getInstance().getUpgradeData().getBuffer());
        ZipInputStream zis = new ZipInputStream(bi);
        ZipEntry entry; 

        (new File(targetPath)).mkdirs();

        Root.getInstance().setServerStatus("Проверка файлов...");

        while ( (entry = zis.getNextEntry()) != null ) {
            // Throws an IOException for entry names that resolve outside the target folder, which
            // ends the whole upgrade before that entry is written.
            entryFile(targetPath, entry);
            if ( entry.isDirectory() ) {
                (new File(targetPath + entry.getName())).mkdirs();
                continue;
            }
            // The folder part is cut at the last '/' or '\\', so "lib/a.jar" gives position 3 and
            // "lib"; a name with no separator gives "".
            int pos = Math.max( entry.getName().lastIndexOf("/") , entry.getName().lastIndexOf("\\") );
            String dirPart = pos == -1 ? "" : entry.getName().substring(0, pos) ;
            (new File(targetPath + dirPart)).mkdirs();

            FileOutputStream f = new FileOutputStream(targetPath + entry.getName());
            byte[] buffer = new byte[1024];
            int l = 0;
            // Copies in 1 KB chunks until read returns 0 or less, which marks the end of the
            // entry.
            while ( (l = zis.read(buffer)) > 0 ) {
                f.write(buffer, 0, l);
            }            
            f.close();
        }
        zis.close();

        Root.getInstance().setServerStatus("Удаление временных файлов...");
        // The scratch folder has done its job and is deleted before anything is written to the
        // working directory.
        removeFolder(new File(targetPath));

        // Устанавливаем обновление
        Root.getInstance().setServerStatus("Установка новой версии...");

        bi = new ByteArrayInputStream(Root.getInstance().getUpgradeData().getBuffer());
        zis = new ZipInputStream(bi);
        // The second pass writes into the working directory itself.
        targetPath = System.getProperty("user.dir") + File.separatorChar;

        while ( (entry = zis.getNextEntry()) != null ) {
            entryFile(targetPath, entry);
            if ( entry.isDirectory() ) {
                (new File(targetPath + entry.getName())).mkdirs();
                continue;
            }
            (new File(targetPath + entry.getName())).getParentFile().mkdirs();
            // The parent folders were created just above, so the output stream can open a path
            // inside new folders.
            FileOutputStream f = new FileOutputStream(targetPath + entry.getName());
            byte[] buffer = new byte[1024];
            int l = 0;
            while ( (l = zis.read(buffer)) > 0 ) {
                f.write(buffer, 0, l);
            }            
            f.close();
        }
        zis.close();

        // The buffer and status are reset only after a complete install; an exception leaves both
        // as they were.
        Root.getInstance().getUpgradeData().clear();
        Root.getInstance().setServerStatus("");
    }

    /**
     * Файл для элемента архива внутри целевой папки
     *
     * @param targetPath целевая папка
     * @param entry элемент архива
     * @return файл внутри целевой папки
     * @throws IOException Элемент указывает за пределы целевой папки
     */
    public static File entryFile(String targetPath, ZipEntry entry) throws IOException {
        // Canonical paths resolve "..", so an entry "../x" under /app/xxx becomes /app/x and fails
        // the check. Path.startsWith compares whole name parts, so /app/xxx2 does not count as
        // inside /app/xxx.
        File base = new File(targetPath).getCanonicalFile();
        File f = new File(base, entry.getName()).getCanonicalFile();
        if ( !f.toPath().startsWith(base.toPath()) ) {
            throw new IOException("Недопустимое имя файла в архиве: " + entry.getName());
        }
        return f;
    }

    /**
     * Отправка пакета UDP-клиенту
     *
     * @param c Приемник
     * @param p Данные для отправки
     * @throws IOException Ошибка сети
     * @throws OutOfBufferException Ошибка буфера
     * @throws InterruptedException Прерывание потока
     */
    public static void send(UDPConnector c, ByteBuffer p) throws IOException, InterruptedException, OutOfBufferException {
        // Sends without waiting for confirmation, which is how every reply in this class goes out.
        send(false, c, p);
    }

    /**
     * Отправка пакета UDP-клиенту
     *
     * @param confirmation Признак с подтверждением получения
     * @param c Приемник
     * @param p Данные для отправки
     * @throws IOException Ошибка сети
     * @throws OutOfBufferException Ошибка буфера
     * @throws InterruptedException Прерывание потока
     */
    public static void send(boolean confirmation, UDPConnector c, ByteBuffer p) throws IOException, InterruptedException, OutOfBufferException {

        // Each datagram holds 8192 bytes minus 8 signature bytes and 2 header bytes, leaving 8182
        // bytes of payload.
        int packetSize = UDP_BUFFER_SIZE - signature.length - 2;
        int cnt = p.getPartsCount(packetSize);
        String logContext = c.getAddress().getHostAddress() + ":" + c.getPort();
        Log.log("watchdog", "ping-" + logContext).debug("Отправка UDP пакета: " + p.length() + ", размер UDP пакета: " + packetSize + ", количество частей: " + cnt + ", подтверждение: " + confirmation);

        boolean success = true;
        do {
            for ( int i=0; i<cnt; ++i ) {
                // Each part is the signature, the index byte, the count byte and the payload
                // slice, which is the layout receive parses.
                ByteBuffer packet = new ByteBuffer()
                        .append(signature)
                        .putByte(i)
                        .putByte(cnt)
                        .append(p.getPart(i, packetSize));
                c.send(packet.getBuffer(), packet.length());
                Log.log("watchdog", "ping-" + logContext).debug("Отправлена часть " + (i+1) + " из " + cnt);
                // A 10 ms gap between datagrams.
                Thread.sleep(10);
            }

            if ( confirmation ) {
                // With confirmation, it waits twice server.udp.subpacket.timeout (64 ms by
                // default). It then sends the empty terminator with index equal to count, which is
                // what makes receive assemble the message.
                Thread.sleep(2 * Settings.getInstance().get("server.udp.subpacket.timeout", 32));
                // Отправим пустое поле для подтверждения
                ByteBuffer packet = new ByteBuffer()
                        .append(signature)
                        .putByte(cnt)
                        .putByte(cnt)
                        .append(new byte[]{});
                c.send(packet.getBuffer(), packet.length());
                Log.log("watchdog", "ping-" + logContext).debug("Отправлен запрос подтверждения. Ожидание ответа...");

                // The byte after the signature in the reply decides the outcome: 7 means a part
                // was missing, so the whole message is sent again; any other value ends the loop.
                ByteBuffer response = new ByteBuffer(c.recv(UDP_BUFFER_SIZE));
                response.setPos(signature.length);
                int r = response.getByte();
                success = r != 7;
                Log.log("watchdog", "ping-" + logContext).debug("Получен ответ: " + r);

            } 
        } while (!success);
    }

    /**
     * Удаление папки с содержимым
     *
     *
     * @param path путь к папке или файлу
     */
    public static void removeFolder(File path) {
        // listFiles gives null for a plain file or a missing path, and then only the path itself
        // is deleted.
        File[] files = path.listFiles();
        if ( files != null ) {
            for (final File f : files ) {
                // Children are deleted first, so each folder is empty by the time its own delete
                // runs; failed deletes are not reported.
                if ( f.isDirectory() ) {
                    removeFolder(f);
                }
                else {
                    f.delete();
                }
            }
        }
        path.delete();
    }
}
