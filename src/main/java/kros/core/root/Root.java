/*
 * Keeps the server's license state in one shared instance. It proves the installation to a
 * licensing web service, receives a tariff with its options plus the bytes of a core class, and
 * loads that class as an IRootCore to which most other calls delegate. At start-up, init first
 * tries to replay a bundle that update cached in DBCore's remote cache; failing that, it detects
 * the external address, installs a default free tariff, creates the core from the classpath and
 * calls register. register calls login, which signs a server-issued value with each .key file in
 * the working directory or asks for a test license, and then sends the open UDP ports and the
 * server version. Requests are an opcode byte and a length word, sent Base64-encoded in a query
 * string, and each JSON reply carries a code (zero on success) and Base64 data.
 */
package kros.core.root;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import kros.common.exceptions.LicenseErrorException;
import kros.common.interfaces.IBroadcast;
import kros.common.interfaces.IReactor;
import kros.common.interfaces.IReceiver;
import kros.common.interfaces.IRootCore;
import kros.common.server.settings.Settings;
import kros.common.server.toolbox.DBCore;
import kros.common.tariff.interfaces.ITariff;
import kros.common.tariff.interfaces.ITariffOption;
import kros.common.tariff.primitives.Tariff;
import kros.common.tariff.primitives.TariffOption;
import kros.common.toolbox.AtomTime;
import kros.common.toolbox.ByteBuffer;
import kros.common.toolbox.HttpHelper;
import kros.common.toolbox.Interval;
import kros.common.toolbox.JsonHelper;
import kros.common.toolbox.Key;
import kros.common.toolbox.Log;

public class Root
{
    /**
     * Created eagerly when the class loads. getInstance hands out this one object, so every field
     * below is state shared by all callers.
     */
    private final static Root instance = new Root(); 

    /**
     * Null until a core class is loaded. The null check in almost every delegating method decides
     * between forwarding the call and failing or returning an empty value.
     */
    private IRootCore core = null;
    /**
     * Packed release number: the top byte is major, the next byte is minor and the low 16 bits are
     * the release, as decoded by getCurrentServerRelease.
     */
    private long version;
    private long revision;
    /**
     * Bit mask of restrictions. Only the value 2 is used here; setIsolated sets it when the
     * license comes from the cache.
     */
    private long limitations = 0;
    /**
     * File names of .key files the service refused at the signing step during the latest login; it
     * is cleared at the start of each login.
     */
    private final Set<String> rejected = new HashSet<>();
    private String context = "root";
    /**
     * Time at which the cached bundle was written, read back by init from the cache key time; it
     * stays at epoch zero when no cache is replayed.
     */
    private Timestamp licenseIsolated = new Timestamp(0);
    private Timestamp licenseActivated = new Timestamp(0);
    private ITariff tariff = null;
    private final List<ITariffOption> tariffOptions = new ArrayList<>();
    private List<IBroadcast> broadcasts = null;
    private List<IReceiver> receivers = null;
    /**
     * Holds the status given to setServerStatus while no core exists, so getServerStatus can still
     * answer.
     */
    private String localServerStatus = "";
    private boolean testKey = false;
    private boolean registered = false;
    private IReactor statusMonitor = null;
    
    /**
     * Maps library name to object name to bytes. store fills it and clear drops one library at a
     * time.
     */
    private Map<String, Map<String, byte[]>> storage = new HashMap<>();
    
    public static Root getInstance()
    {
        return instance;
    }

    /**
     * Brings up licensing in two stages. If the remote cache holds license_activated, it rebuilds
     * tariff, options and core from the cached data bundle and key fields, and success sets
     * registered. If that stage is skipped or fails, it goes online: it detects the address,
     * installs the default tariff, creates a core from the classpath and calls register(true). It
     * throws when neither the plain nor the https root URL setting yields a usable address.
     */
    public void init() throws Exception
    {
        // Reset so that only a successful cache replay or registration during this call marks the
        // server as registered.
        registered = false;
        if (DBCore.getRemoteCache().containsKey("license_activated"))
        {
            // Marks the license as isolated, meaning served from the cache, and remembers when the
            // bundle was saved.
            licenseIsolated = (Timestamp)DBCore.getRemoteCache().get("time");
            setIsolated(true);
            // The bundle layout must match what update writes: the packed tariff, a word with the
            // option count, each packed option, and then the core class bytes that getRest
            // returns.
            ByteBuffer packet = new ByteBuffer((byte[])DBCore.getRemoteCache().get("data"));
            tariff = new Tariff().apply(packet);
            Log.log("root", context).debug("Tariff loaded from cache");
            Log.log("root", context).debug("Tariff: " + tariff.toString());
            tariffOptions.clear();
            int cnt = packet.getWord();
            for (int i = 0; i < cnt; i++)
            {
                ITariffOption o = new TariffOption().apply(packet); 
                tariffOptions.add(o);
                Log.log("root", context).debug("Tariff option: " + o.toString());
            }
            licenseActivated = (Timestamp)DBCore.getRemoteCache().get("license_activated");
            try
            {
                // An empty file name means a key without a file, so the key is rebuilt from the
                // cached address and dates instead of being read from disk.
                String licenseFile  = (String)DBCore.getRemoteCache().get("license_file");
                Key key;
                if (licenseFile.isEmpty())
                {
                    key = new Key((String)DBCore.getRemoteCache().get("license_address"), 
                        "Тестовая лицензия",
                        (Timestamp)DBCore.getRemoteCache().get("license_generated"),
                        (Timestamp)DBCore.getRemoteCache().get("license_expired"));
                }
                else
                {
                    key = new Key(System.getProperty("user.dir") + File.separatorChar + (String)DBCore.getRemoteCache().get("license_file"));
                }
                // The core is defined from the bytes left after the options. registered is set
                // only when the loaded core reports a valid key.
                if (init(packet.getRest(), key))
                {
                    registered = true;
                    System.out.println("Тариф: " + tariff.toString());
                    for (ITariffOption o : tariffOptions)
                    {
                        System.out.println("Тарифная опция: " + o.toString());
                    }
                }
            }
            catch (FileNotFoundException ex)
            {
                // A missing key file leaves the cache in place, so the next start tries the same
                // bundle again; the online path below still runs now because registered is false.
                Log.log("root", context).warn("License file not found: " + DBCore.getRemoteCache().get("license_file"));
            }
            catch (Exception ex)
            {
                // Any other failure discards the whole cache, so later starts skip the replay and
                // go straight to the online path.
                Log.log("root", context).warn(ex, ex);
                DBCore.getRemoteCache().clear();
            }
        }        
        if (!registered)
        {
            String addr = "";
            try
            {
                // The reply is expected to be the caller's external address as plain text. A reply
                // containing DOCTYPE counts as failed: the URL setting is switched and the thrown
                // exception moves on to the second attempt.
                addr = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://license.example") + "/service/ip.php", 
                        null, "UTF8");
                if (addr.contains("DOCTYPE"))
                {
                    Settings.getInstance().put("server.root.url", "https://license.example");
                    Settings.getInstance().saveSettingsSignal();
                    throw new Exception();
                }
            }
            catch (Exception ex)
            {
                // Reached after any failure of the first request, including network errors, and
                // uses the https setting. If this reply also contains DOCTYPE, the setting is put
                // back, the thread waits ten seconds and init fails with a fatal message.
                addr = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url.https", "https://license.example") + "/service/ip.php", 
                        null, "UTF8");
                if (addr.contains("DOCTYPE"))
                {
                    Settings.getInstance().put("server.root.url", "http://license.example");
                    Settings.getInstance().saveSettingsSignal();
                    try
                    {
                        Thread.sleep(10000);
                    }
                    catch (Exception e)
                    {
                    }
                    throw new Exception("Нет доступа к серверу лицензирования, сервер будет остановлен.");
                }
            }
            // The detected address is written to settings only when it differs from the stored
            // one.
            if (!addr.equals(Settings.getInstance().get("server.address", "")))
            {
                Settings.getInstance().put("server.address", addr);
                Settings.getInstance().saveSettingsSignal();
            }
            Log.log("root", context).debug("Detected external address " + addr);

            // Заполняем установки по-умолчанию для тарифа
            initTariff();

            // The expiry new Date(0) is the epoch. This key lets the classpath core start before
            // any license file has been checked.
            Key key = new Key(addr, "Бесплатная лицензия", AtomTime.currentTime(), new Date(0));
            testKey = false;
            // Here the core class comes from the classpath, unlike the cached path, which defines
            // it from stored bytes.
            core = (IRootCore)Class.forName("RootCoreLite").newInstance();
            core.setServerVersion(version, (int)revision);
            core.setTestKey(testKey);
            core.init(key);
            Log.log("root", context).debug("Core library created.");
            Log.log("root", context).debug("Starting registration...");
            try
            {
                // Registration failures are only logged, so init returns normally with registered
                // still false and the default tariff in effect.
                key = register(true);
            }
            catch (Exception ex)
            {
                Log.log("root", context).warn(ex, ex);
            }
        }
    }
    
    /**
     * Replaces core with an instance of the class defined from bytes, then passes it the version,
     * test flag and key. It returns true only when the core's init succeeds and the core then
     * holds a valid key. On false, core still refers to the new instance, so delegating methods
     * keep forwarding to it.
     */
    public boolean init(byte[] bytes, Key key)
    {
        core = (IRootCore)createObject("RootCoreLite", bytes);
        core.setServerVersion(version, (int)revision);
        core.setTestKey(testKey);
        try
        {
            core.init(key);
        }
        catch (Exception ex)
        {
            Log.log("root", context).warn("Core library restoration from byte array failed");
            Log.log("root", context).warn(ex, ex);
            return false;
        }
        if (core.getValidKey() != null)
        {
            Log.log("root", context).debug("Core library restored from byte array");
            return true;
        }
        else
        {
            Log.log("root", context).warn("Core library restoration from byte array failed");
            return false;
        }
    }
    
    /**
     * Sends a status line to the monitor if one is set, and in every case records it as the server
     * status.
     */
    public void show(String message)
    {
        if (statusMonitor != null)
        {
            statusMonitor.handle(message);
        }
        setServerStatus(message);
    }

    /**
     * Proves this installation to the licensing service and returns the first accepted key. With
     * no .key file in the working directory, it requests a test license for the detected address.
     * Otherwise it tries each file in listing order and stops at the first one the service
     * accepts. It throws LicenseErrorException when no key is obtained.
     */
    public Key login() throws Exception
    {
        String addr = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://license.example") + "/service/ip.php", 
                null, "UTF8");
        if (!addr.equals(Settings.getInstance().get("server.address", "")))
        {
            Settings.getInstance().put("server.address", addr);
            Settings.getInstance().saveSettingsSignal();
        }
        Log.log("root", context).debug("Detected external address " + addr);
        show("Определен адрес для контроля лицензии: " + addr);

        Log.log("root", context).debug("Try to authenticate...");
        rejected.clear();
        List<String> keys = new ArrayList<>();
        for (String s : (new File(System.getProperty("user.dir"))).list())
        {
            if (s.endsWith(".key"))
            {
                keys.add(s);
            }
        }
        
        if (keys.isEmpty())
        {
            // The test flag is set before any request, so it stays true even when the test request
            // is refused.
            setTestKey(true);
            Log.log("root", context).debug("No any license found. Request test key");
            show("Файл лицензии не обнаружен, Запрос тестовой лицензии");

            // Запрос тестовой лицензии
            ByteBuffer packet = new ByteBuffer().putByte(0xa1).putWord(addr.length()).append(addr.getBytes("windows-1251"));
            // The packet is opcode 0xa1, the address length as a word, then the address in
            // windows-1251. For a 12-character address, the word is 12.
            String resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://license.example") + "/query/index.php?packet=" + packet.toBase64(), 
                    null, "UTF8");

            Map<String,Object> response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
            // JSON numbers arrive as Double, so the code is cast and compared with zero. Any other
            // code means failure, and the data then holds error text in windows-1251.
            if (((Double)response.get("code")) == 0)
            {
                packet = ByteBuffer.fromBase64((String)response.get("data"));
                // Times arrive as seconds in a dword and are scaled to milliseconds: 1,000,000
                // seconds becomes a Timestamp of 1,000,000,000 ms.
                Timestamp expired = new Timestamp(packet.getDWord() * 1000L);
                String name = packet.getString("windows-1251");
                // Overwrites the shared activation time, which update later writes to the cache.
                licenseActivated = new Timestamp(packet.getDWord() * 1000L);
                Key key = new Key(addr, name, licenseActivated, expired);
                Log.log("root", context).debug("Tempoary license received");
                show("Получена тестовая лицензия");
                return key;
            }
            else
            {
                // After a refused test request, the method falls through to the final throw.
                Log.log("root", context).warn("ROOT_SEND_SIGN_WITH_ADDRESS error: " + (new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251")));
                show("ОШИБКА: " + (new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251")));
                show("Доступен базовый набор функций. Для доступа к дополнительным функциям необходима лицензия");
            }
        }
        else
        {
            setTestKey(false);
            for (String s : keys)
            {
                Log.log("root", context).debug("Check license file " + s + "...");
                show("Проверка файла лицензии "+s+"...");
                // Each file is checked with two requests. The first (0xe0) fetches bytes for this
                // address, and the second (0xd0) returns them signed with this file's key.
                Key key = new Key(System.getProperty("user.dir") + File.separatorChar + s);
                ByteBuffer packet = new ByteBuffer().putByte(0xe0).putWord(addr.length()).append(addr.getBytes("windows-1251"));
                String resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://license.example") + "/query/index.php?packet=" + packet.toBase64(), 
                        null, "UTF8");

                Map<String,Object> response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);

                if (((Double)response.get("code")) == 0)
                {
                    byte[] digit = ByteBuffer.fromBase64((String)response.get("data")).getBuffer();
                
                    byte[] sign = key.signPacket(digit);
                    
                    // The length word counts the signature-length word, the signature and the
                    // address: a 64-byte signature with a 12-character address gives 12 + 64 + 2 =
                    // 78.
                    packet = new ByteBuffer().putByte(0xd0).putWord(addr.length() + sign.length + 2).putWord(sign.length).append(sign).append(addr.getBytes("windows-1251"));
                    resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://license.example") + "/query/index.php?packet=" + packet.toBase64(), 
                            null, "UTF8");

                    response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
                    if (((Double)response.get("code")) == 0)
                    {
                        // The reply starts with a dword and a name, both skipped; the next dword,
                        // in seconds, is the activation time.
                        packet = ByteBuffer.fromBase64((String)response.get("data"));
                        packet.getDWord(); // Отбрасывается
                        String name = packet.getString(); // Отбрасывается имя 
                        Timestamp saveActivated = new Timestamp(packet.getDWord() * 1000L);
                        // Only a changed activation time is written to the cache, through
                        // updateActivated.
                        if (!saveActivated.equals(licenseActivated))
                        {
                            licenseActivated = saveActivated;
                            updateActivated("RootCoreLite", "root-core.jar", licenseActivated);
                        }
                        Log.log("root", context).debug("Key file " + s + " accepted by root");
                        show("Лицензия " + s + " принята сервером лицензирования");
                        String pin = "";
                        // The trailing string is read only when data remains in the packet.
                        if (!packet.isEod())
                        {
                            pin = packet.getString(); // PIN код
                        }                                                
                        return key;
                    }
                    // Reached only when the signed request fails. The file is recorded as refused,
                    // and the loop continues with the next file.
                    rejected.add(s);        // Ключ не был принят к использованию
                    Log.log("root", context).warn("ROOT_SEND_SIGN_WITH_ADDRESS error: " + (new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251")));
                    show("ОШИБКА: " + (new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251")));
                }
                else
                {
                    // A failed first request does not add the file to rejected; the loop simply
                    // moves on.
                    Log.log("root", context).warn("ROOT_REQUEST_KEY_WITH_ADDRESS error: " + (new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251")));
                    show("ОШИБКА: " + (new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251")));
                }                                  
                    
            }                                                                            
        }
        // Reached when the test license is refused or every key file fails.
        throw new LicenseErrorException();
    }
    
    /**
     * Logs in, then reports the UDP ports to listen on and the server version. With on set, the
     * ports come from settings (default 10000); with on cleared, an empty port list is sent. A
     * successful port reply replaces tariff and options. A successful version reply carries core
     * class bytes, which are loaded and cached through update and which set registered. The
     * logged-in key is returned even when either reply fails.
     */
    public Key register(boolean on) throws Exception
    {
        Key key = login();
        // Source address
        String addr = key.getOwnerAddress();
        // Open UDP ports
        int[] ports = new int[0];
        if (on)
        {
            ports = Settings.getInstance().get("receiver.UdpPK4Jupiter.ports", new int[] {10000});
        }

        // The length word covers the port-count word, two bytes per port and the address: one port
        // with a 12-character address gives 12 + 2 + 2 = 16.
        ByteBuffer packet = new ByteBuffer().putByte(0x11).
                putWord(addr.length() + ports.length * 2 + 2).
                putWord(ports.length);
        for (int port : ports)
        {
            packet.putWord(port);
        }
        packet.append(addr.getBytes("windows-1251"));
        String resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://license.example") + "/query/index.php?packet=" + packet.toBase64(), 
                null, "UTF8");

        Map<String,Object> response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
        if (((Double)response.get("code")) == 0)
        {
            packet = ByteBuffer.fromBase64((String)response.get("data"));
            // The reply layout matches the start of the cached bundle: tariff, option count word,
            // then options.
            tariff = new Tariff().apply(packet);
            Log.log("root", context).debug("Tariff: " + tariff.toString());
            show("Тариф: " + tariff.toString());
            tariffOptions.clear();
            int cnt = packet.getWord();
            for (int i = 0; i < cnt; i++)
            {
                ITariffOption o = new TariffOption().apply(packet); 
                tariffOptions.add(o);
                Log.log("root", context).debug("Tariff option: " + o.toString());
                show("Тарифная опция: " + o.toString());
            }
            Log.log("root", context).debug("Successfully registered for ports [" + Interval.collapseInterval(ports) + "]");
            show(on ? "Регистрация прошла успешно. Активный UDP порт: " + Interval.collapseInterval(ports) : "Отмена регистрации прошла успешно");
            
            Log.log("root", context).debug("ROOT_SET_VERSION_LITE: Set server version...");
            show("Регистрация версии сервера...");
            // If server.uuid is unset, the default is a random UUID generated for this call.
            String uuid = Settings.getInstance().get("server.uuid", UUID.randomUUID().toString());
            // The version goes in as a dword, and the uuid is appended to the address after an @
            // sign.
            packet = new ByteBuffer().putByte(0x31).
                    putWord(addr.length() + 4).
                    putDWord(version).
                    append((addr + "@" + uuid).getBytes("windows-1251"));
            resp = HttpHelper.httpRequest(Settings.getInstance().get("server.root.url", "http://license.example") + "/query/index.php?packet=" + packet.toBase64(), 
                    null, "UTF8");

            response = JsonHelper.parseJsonPacket(TimeZone.getDefault(), resp, Map.class);
            if (((Double)response.get("code")) == 0)
            {
                packet = ByteBuffer.fromBase64((String)response.get("data"));
                // registered and the cache change only when the newly defined core holds a valid
                // key.
                if (init(packet.getBuffer(), key))                        
                {
                    update(key, "RootCoreLite", "root-core.jar", packet.getBuffer());
                    show("Регистрация версии сервера завершена");
                    registered = true;
                }
            }
            else
            {
                Log.log("root", context).warn("ROOT_SET_VERSION_LITE error: " + (new String(ByteBuffer.fromBase64((String)response.get("data")).getBuffer(), "windows-1251")));
            }
        }            
        return key;
    }
    
    /**
     * Returns an empty array when no core is loaded, so callers can iterate without a null check.
     */
    public String[] requestObjectsList(String libName) throws Exception 
    {
        if (core != null)
        {
            Log.log("root", context).debug("Request objects list for " + libName + "...");
            String[] ret = core.requestObjectsList(libName);
            Log.log("root", context).debug("Objects list from remote for " + libName + ": " + String.join(",", ret));    
            return ret;
        }
        else
        {
            Log.log("root", context).warn("Request objects list: Core library not loaded, no one license found");
            return new String[] {};
        }
    }
    
    /**
     * Returns null rather than throwing when no core is loaded.
     */
    public Object requestObject(String name, String library) throws Exception
    {
        if (core != null)
        {
            Log.log("root", context).debug("Request object " + name + " from library " + library + "...");
            Object ret = core.requestObject(name, library);
            Log.log("root", context).debug("Object " + name + " from library " + library + " received");
            return ret;
        }
        else
        {
            Log.log("root", context).warn("Request object " + name + " list from library " + library + ": Core library not loaded, no one license found");
            return null;
        }
    }    
    
    /**
     * login runs first, so this call needs network access and a key the service accepts, or it
     * throws. Without a core, the result is two empty strings.
     */
    public String[] requestLastServerRelease(String nest, String version) throws Exception
    {
        login();
        if (core != null)
        {
            Log.log("root", context).debug("Request last server release...");
            String[] ret = core.requestLastServerRelease(nest, version);
            // Logs only the first element, or undefined for an empty array.
            Log.log("root", context).debug("Last server release: " + (ret.length > 0 ? ret[0] : "undefined"));
            return ret;
        }
        else 
        {
            Log.log("root", context).warn("Request last server release: Core library not loaded");
            return new String[] {"", ""};
        }
    }
    
    /**
     * Like requestLastServerRelease, it logs in first and returns an empty string when there is no
     * core.
     */
    public String requestServerNews(String nest, String version) throws Exception
    {
        login();
        if (core != null)
        {
            Log.log("root", context).debug("Request server news (" + nest + ")...");
            String ret = core.requestServerNews(nest, version);
            Log.log("root", context).debug("News received " + ret.length() + " chars");
            return ret;
        }
        else 
        {
            Log.log("root", context).warn("Request server news (" + nest + "): Core library not loaded");
            return "";
        }
    }

    /**
     * This method and the device and synchronization calls below forward to the core and throw
     * LicenseErrorException when none is loaded.
     */
    public String requestExistDevice(String devId) throws Exception
    {
        if (core != null)
        {
            String ret = core.requestDeviceExist(devId);
            return ret;
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }      

    public String requestUntieDevice(String devId) throws Exception
    {
        if (core != null)
        {
            String ret = core.requestDeviceUntie(devId);
            return ret;
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }    

    public int requestSaleDevice(Map<String, String> info) throws Exception
    {
        int response = -1;
        if (core != null)
        {
            response = core.sendInfoAboutSaleDevice(info);
            return response;
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }   

    /**
     * A null array returns null without contacting the core, but only after the core check has
     * passed.
     */
    public byte[] requestNewProducesDevices(byte[] devices) throws Exception
    {
        if (core != null)
        {
            if (devices != null)
                return core.sendNewProducesDevices(devices);
            else 
                return null;
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }   

    public int requestSynchronizePeriod() throws Exception
    {
        if (core != null)
        {
            return core.getSynchronizePeriod();
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    } 
 
    public void requestGoodsPackage(byte[] data) throws Exception
    {
        if (core != null)
        {
            core.synchronizeGoods(data);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    } 

    public void requestRepairHistoryPackage(byte[] data) throws Exception
    {
        if (core != null)
        {
            core.synchronizeRepairHistory(data);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    } 

    public void requestStorageHistoryPackage(byte[] data) throws Exception
    {
        if (core != null)
        {
            core.synchronizeStorageHistory(data);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    } 

    public void requestDevicesPackage(byte[] data) throws Exception
    {
        if (core != null)
        {
            core.synchronizeDevices(data);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    } 
    
    /**
     * The status goes to the core when one exists; otherwise it is kept locally so getServerStatus
     * can return it.
     */
    public void setServerStatus(String status)
    {
        if (core != null)
        {
            core.setServerStatus(status);
        }
        else
        {
            localServerStatus = status;
        }
    }

    public String getServerStatus()
    {
        if (core != null)
        {
            Log.log("root", context).debug("Request server status...");
            String ret = core.getServerStatus();
            Log.log("root", context).debug("Server status: " + ret);
            return ret;
        }
        else
        {
            Log.log("root", context).warn("Request server status: Core library not loaded, return " + localServerStatus);
            return localServerStatus;
        }
    }

    /**
     * Logs in before asking the core to upgrade; without a core, only a warning is logged.
     */
    public void upgradeServerVersion(String nest, String version) throws Exception
    {
        login();
        if (core != null)
        {
            Log.log("root", context).debug("Request upgrade server version...");
            core.upgradeServerVersion(nest, version);    
        }
        else
        {
            Log.log("root", context).warn("Request upgrade server version: Core library not loaded");
        }
    }

    /**
     * Without a core, the text is built from the packed version: 0x01020003 with revision 0 gives
     * 1.2.3, 0x01020000 with revision 0 gives 1.2, and 0x01020000 with revision 5 gives 1.2.0.5.
     */
    public String getCurrentServerRelease()
    {
        if (core != null)
        {
            // With a core, the core's release text is used, and getVersionExt, which returns an
            // empty string here, is appended.
            return core.getCurrentServerRelease() + getVersionExt();
        }
        else
        {
            long ver = (version >> 24) & 0xff;
            long subVersion = (version >> 16) & 0xff;
            long release = version & 0xffff;
            return ver + "." + subVersion + (release != 0 || revision != 0 ? "." + release + 
                    (revision != 0 ? "." + revision : "") : "");
        }
    }

    /**
     * True whenever no core is loaded.
     */
    public boolean isDebugMoode()
    {
        return core == null;
    }

    /**
     * Null when no core is loaded.
     */
    public Key getLicenseKey()
    {
        return core == null ? null : core.getValidKey();
    }

    public Timestamp getLicenseIsolated()
    {
        return licenseIsolated;
    }

    public boolean isSsl()
    {
        return Settings.getInstance().get("root.server.ssl", false);
    }

    /**
     * Linear search of the current options by id; returns false when the list is empty.
     */
    public boolean isTarifOption(int opt)
    {
        for (ITariffOption t : getTariffOptions())
        {
            if (t.getId() == opt)
            {
                 return true;
            }

        }
        return false;
    }

    /**
     * With the default tariff from initTariff, the option ids are 1 and 7, so this returns true.
     */
    public boolean isPk5Only()
    {
        return isTarifOption(7) && !isTarifOption(6);
    }

    /**
     * Tests bit value 2 of limitations, which init sets when the bundle is replayed from the
     * cache.
     */
    public boolean isIsolated()
    {
        return (limitations & 2) != 0;
    }

    public void setIsolated(boolean on)
    {
        if (on)
        {
            limitations |= 2;
        }
        else
        {
            limitations &= ~2;
        }
    }

    public String getVersionExt()
    {
        return "";
    }

    public boolean isTestKey()
    {
        return testKey;
    }

    public void setTestKey(boolean testKey)
    {
        this.testKey = testKey;
    }

    public long getVersion()
    {
        return version;
    }

    public void setTariff(ITariff tariff)
    {
        this.tariff = tariff;
    }

    public ITariff getTariff()
    {
        return tariff;
    }
    
    /**
     * Returns the live list, not a copy; login, register and initTariff clear and refill it in
     * place.
     */
    public List<ITariffOption> getTariffOptions()
    {
        return tariffOptions;
    }
    
    /**
     * This method and the queue, parts and upgrade accessors below forward to the core and throw
     * LicenseErrorException when none is loaded.
     */
    public void setValidKey(Key key) throws LicenseErrorException
    {
        if (core != null)
        {
            core.setValidKey(key);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
        
    }
    
    public Queue<byte[]> getOutQueue() throws LicenseErrorException
    {
        if (core != null)
        {
            return core.getOutQueue();
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
        
    }
    
    public int getPartsCount() throws LicenseErrorException
    {
        if (core != null)
        {
            return core.getPartsCount();
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }
    
    public void setPartsCount(int partsCount) throws LicenseErrorException
    {
        if (core != null)
        {
            core.setPartsCount(partsCount);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }

    public void setUpgradeSize(long size) throws LicenseErrorException
    {
        if (core != null)
        {
            core.setUpgradeSize(size);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }

    public long getUpgradeSize() throws LicenseErrorException
    {
        if (core != null)
        {
            return core.getUpgradeSize();
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }
    
    public ByteBuffer getUpgradeData() throws LicenseErrorException
    {
        if (core != null)
        {
            return core.getUpgradeData();
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }
    
    public String requestAdditionalInfo(Map<String, String> arrayParams) throws LicenseErrorException, Exception 
    {
        if (core != null)
        {
            return core.requestAdditionalInfo(arrayParams);
        }
        else 
        {
            throw new LicenseErrorException("Нет доступа к серверу лицензирования");
        }
    }

    public List<IBroadcast> getBroadcasts()
    {
        return broadcasts;
    }

    public void setBroadcasts(List<IBroadcast> broadcasts)
    {
        this.broadcasts = broadcasts;
    }

    public List<IReceiver> getReceivers()
    {
        return receivers;
    }

    public void setReceivers(List<IReceiver> receivers)
    {
        this.receivers = receivers;
    }

    public void setStatusMonitor(IReactor statusMonitor)
    {
        this.statusMonitor = statusMonitor;
    }

    public IReactor getStatusMonitor()
    {
        return statusMonitor;
    }

    public Timestamp getLicenseActivated()
    {
        return licenseActivated;
    }

    public void setLicenseActivated(Timestamp licenseActivated)
    {
        this.licenseActivated = licenseActivated;
    }

    /**
     * revision is stored as a long but handed to the core as an int. Both must be set before init,
     * which passes them to each core it creates.
     */
    public void setVersion(long version, int revision) throws Exception
    {
        this.version = version;
        this.revision = revision;
    }

    /**
     * Defines and instantiates a class from raw bytes through a new class loader whose parent is
     * the system class loader. Standard delegation asks the parent first, so the bytes are used
     * only when the parent cannot find the name. In that case, any name starting with RootCore is
     * defined from data, with the class name taken from the bytes. Returns null on the caught
     * reflection failures; errors such as ClassFormatError are not caught.
     */
    public static Object createObject(String name, byte[] data)
    {
        try
        {
            return new ClassLoader()
            {
                @Override
                public Class<?> findClass(String name) throws ClassNotFoundException
                {
                    if (name.startsWith("RootCore"))
                    {
                        return defineClass(null, data, 0, data.length);
                    }
                    return super.findClass(name);
                }
            }.loadClass(name).newInstance();
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex)
        {
            return null;
        }
    }
    
    /**
     * Writes only the activation time and raises the update flag; name and library do not affect
     * what is stored.
     */
    public void updateActivated(String name, String library, Timestamp activated) throws Exception
    {
        DBCore.getRemoteCache().put("license_activated", activated);
        DBCore.setUpdateLicenseData(true);
    }
    
    /**
     * Saves everything init needs to replay the license without the service: the bundle in the
     * layout init reads, the key's address, file name and dates, and the current activation time.
     * The casts require the concrete Tariff and TariffOption classes. The update flag is raised
     * last, after all keys are written.
     */
    public void update(Key validKey, String name, String library, byte[] rc) throws Exception
    {
        ByteBuffer saveBundle = ((Tariff)tariff).pack();
        saveBundle.putWord(tariffOptions.size());
        for (ITariffOption o : tariffOptions)
        {
            saveBundle.append(((TariffOption)o).pack());
        }
        saveBundle.append(rc);

        DBCore.getRemoteCache().put("name", name);
        DBCore.getRemoteCache().put("library", library);
        // This time becomes licenseIsolated when init replays the cache.
        DBCore.getRemoteCache().put("time", new Timestamp(System.currentTimeMillis()));
        DBCore.getRemoteCache().put("data", saveBundle.getBuffer());
        DBCore.getRemoteCache().put("license_address", validKey.getOwnerAddress());
        // If this name is empty, init later rebuilds the key from the stored address and dates
        // instead of a file.
        DBCore.getRemoteCache().put("license_file", validKey.getFileName());
        DBCore.getRemoteCache().put("license_generated", new Timestamp(validKey.getGenerated().getTime()));
        DBCore.getRemoteCache().put("license_activated", licenseActivated);
        DBCore.getRemoteCache().put("license_expired", new Timestamp(validKey.getExpired().getTime()));
        // id_cert is defaulted to -1 only when absent, so an existing value survives later
        // updates.
        if (!DBCore.getRemoteCache().containsKey("id_cert"))
        {
            DBCore.getRemoteCache().put("id_cert", -1L);
        }
        DBCore.setUpdateLicenseData(true);
    }

    public boolean isRegistered()
    {
        return registered;
    }

    /**
     * Creates the inner map for a library on first use; a repeated name replaces the earlier
     * bytes.
     */
    void store(Key validKey, String name, String lib, byte[] bytes)
    {
        if (!storage.containsKey(lib))
        {
            storage.put(lib, new HashMap<String, byte[]>());
        }
        storage.get(lib).put(name, bytes);
    }
    
    /**
     * Drops every entry of one library at once.
     */
    void clear(String lib)
    {
        storage.remove(lib);
    }

    /**
     * Installs the free default used before registration: a tariff with period 0 and three
     * drivers, option 1 with two drivers, and option 7 with none. It also clears testKey and
     * replaces any existing options.
     */
    private void initTariff()
    {
        testKey = false;
        tariff = new Tariff().setName("Бесплатный шлюз").setPeriod(0);
        String tariffDrivers = "RCUdpPK4Jupiter,RCGsmModem,RCWebArmHandler";
        for (String s : tariffDrivers.split(","))
        {
            tariff.getDrivers().add(s);
        } 
        Log.log("root", context).debug("Tariff: " + tariff.toString());

        tariffOptions.clear();
        ITariffOption op = new TariffOption().setId(1).setName("SurGard");
        String tariffOptionsDrivers = "TRTcpSurgard,TRTcpSurgardV4";
        for (String s : tariffOptionsDrivers.split(","))
        {
            op.getDrivers().add(s);
        }
        tariffOptions.add(op);
        Log.log("root", context).debug("Tariff option: " + op.toString());


        op = new TariffOption().setId(7).setName("Сатурн");
        tariffOptions.add(op);
        Log.log("root", context).debug("Tariff option: " + op.toString());
    }
}
