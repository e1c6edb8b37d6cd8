/*
 * STAND-IN for the BungeeCord proxy, which no registry serves (only its API). It is not a proxy:
 * it loads every plug-in jar in ./plugins with the API's own PluginManager, runs their tasks, and
 * fires the events that a connecting player fires, for the commands read from standard input:
 *   join NAME IP [PROTOCOL] [cracked]   a client connects (nothing is sent to IP)
 *   quit NAME                           a joined player leaves
 *   end                                 every plug-in is disabled and the stand-in exits
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.AsyncEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
    /** Protocol version of a current client (1.21) */
    public static final int CURRENT_PROTOCOL = 767;

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();

    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] " + ChatColor.stripColor(formatter.formatMessage(record)));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ProxyServer.setInstance(this);
        pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File("plugins"));
        proxy.load();
        proxy.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("join") && words.length >= 3) {
                // The protocol only feeds getVersion: no version is refused here, unlike
                // BungeeCord, which turns away clients on a protocol it does not support.
                int protocol = words.length > 3 && words[3].matches("\\d+") ? Integer.parseInt(words[3]) : CURRENT_PROTOCOL;
                System.out.println(proxy.join(words[1], words[2], protocol, Arrays.asList(words).contains("cracked")));
            } else if (words[0].equals("quit") && words.length == 2) {
                System.out.println(proxy.quit(words[1]));
            } else if (!words[0].isEmpty()) {
                System.out.println("Commands: join NAME IP [PROTOCOL] [cracked], quit NAME, end");
            }
        }
        proxy.stop();
        System.exit(0);
    }

    /** Finds the plug-in jars and loads them, as the proxy does before it enables them */
    public void load() {
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
    }

    public void enable() {
        pluginManager.enablePlugins();
    }

    /**
     * A client logs in: PreLoginEvent, the session check that a cracked client fails in online
     * mode, then LoginEvent. Returns the line the stand-in prints.
     */
    public String join(String name, String ip, int protocol, boolean cracked) throws Exception {
        // The port is always 25565, where a real connection carries the client's own source port.
        Client client = new Client(name, new InetSocketAddress(InetAddress.getByName(ip), 25565), protocol);
        PendingConnection connection = client.as(PendingConnection.class);
        PreLoginEvent preLogin = fire(done -> new PreLoginEvent(connection, done));
        if (preLogin.isCancelled()) {
            return kicked(name, preLogin.getReason());
        }
        // No session server is asked: the cracked flag alone fails the check, and only when a
        // plug-in has set online mode during PreLoginEvent.
        if (client.online && cracked) {
            return name + " kicked: Failed to verify username!";
        }
        LoginEvent login = fire(done -> new LoginEvent(connection, done));
        if (login.isCancelled()) {
            return kicked(name, login.getReason());
        }
        players.put(name, client.as(ProxiedPlayer.class));
        return name + " joined in " + (client.online ? "online" : "offline") + " mode";
    }

    public String quit(String name) {
        ProxiedPlayer player = players.remove(name);
        if (player == null) {
            return name + " is not online";
        }
        pluginManager.callEvent(new PlayerDisconnectEvent(player));
        return name + " left";
    }

    private <T extends AsyncEvent<T>> T fire(Function<Callback<T>, T> event) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        pluginManager.callEvent(event.apply((result, error) -> done.complete(result)));
        return done.get(30, TimeUnit.SECONDS);
    }

    private static String kicked(String name, BaseComponent reason) {
        return name + " kicked: " + reason.toPlainText().replaceAll("\\s*\n\\s*", " ").trim();
    }

    /** Disables every plug-in, then stops the tasks */
    @Override
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
        }
        scheduler.executor.shutdownNow();
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored; BungeeCord kicks every player with it before shutting down.
        stop();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        // The look-up is case-sensitive, unlike BungeeCord, which finds players by name regardless
        // of case.
        return players.get(name);
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    // The rest of the proxy is not stood in for.

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The key comes back unchanged, unlike BungeeCord, which formats it from its message
        // bundle with the arguments.
        return name;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        // Always null, unlike BungeeCord, which finds an online player by UUID.
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.emptyMap();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return null;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return null;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
    }

    @Override
    public void registerChannel(String channel) {
    }

    @Override
    public void unregisterChannel(String channel) {
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.emptyList();
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        return CURRENT_PROTOCOL;
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return null;
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return null;
    }

    @Override
    public CommandSender getConsole() {
        return null;
    }

    /**
     * Broadcasts do nothing here; BungeeCord sends them to every player and the console.
     */
    @Override
    public void broadcast(String message) {
    }

    @Override
    public void broadcast(BaseComponent... message) {
    }

    @Override
    public void broadcast(BaseComponent message) {
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return null;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        return Collections.emptyList();
    }

    @Override
    public Title createTitle() {
        return null;
    }

    @Override
    public Unsafe unsafe() {
        return null;
    }

    /**
     * The client behind both its PendingConnection and, once joined, its ProxiedPlayer. Its UUID is
     * the name-based offline one in either mode.
     */
    private static class Client implements InvocationHandler {
        private final String name;
        private final InetSocketAddress address;
        private final int protocol;
        private final UUID uuid;
        private volatile boolean online;

        Client(String name, InetSocketAddress address, int protocol) {
            this.name = name;
            this.address = address;
            this.protocol = protocol;
            // This offline UUID is kept even in online mode, where BungeeCord uses the id the
            // session server returns.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        <T> T as(Class<T> type) {
            return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getVersion":
                    return protocol;
                case "getAddress":
                case "getSocketAddress":
                    return address;
                case "getUniqueId":
                    return uuid;
                case "isOnlineMode":
                    return online;
                case "setOnlineMode":
                    online = (Boolean) args[0];
                    return null;
                case "disconnect":
                    // Disconnecting does nothing here, so a plug-in that disconnects a client
                    // instead of cancelling the event does not stop the join.
                    return null;
                case "hashCode":
                    return uuid.hashCode();
                case "equals":
                    return proxy == args[0];
                default:
                    // Every other method of PendingConnection or ProxiedPlayer throws, where
                    // BungeeCord's connections implement them.
                    throw new UnsupportedOperationException(method.getName() + " is not stood in for");
            }
        }
    }

    /** Runs every task on a small thread pool; a task that throws is logged and keeps its schedule */
    private class Scheduler implements TaskScheduler {
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        private final AtomicInteger ids = new AtomicInteger();
        private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

        @Override
        public void cancel(int id) {
            Task task = tasks.get(id);
            if (task != null) {
                task.cancel();
            }
        }

        @Override
        public void cancel(ScheduledTask task) {
            task.cancel();
        }

        @Override
        public int cancel(Plugin plugin) {
            int cancelled = 0;
            for (Task task : tasks.values()) {
                if (task.owner == plugin) {
                    task.cancel();
                    cancelled++;
                }
            }
            return cancelled;
        }

        @Override
        public ScheduledTask runAsync(Plugin owner, Runnable task) {
            return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            return schedule(owner, task, delay, 0, unit);
        }

        @Override
        public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task scheduled = new Task(ids.incrementAndGet(), owner, task);
            Runnable run = () -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.log(Level.WARNING, "Task " + scheduled.id + " of " + owner.getDescription().getName() + " threw", t);
                } finally {
                    if (period <= 0) {
                        tasks.remove(scheduled.id);
                    }
                }
            };
            tasks.put(scheduled.id, scheduled);
            scheduled.future = period > 0 ? executor.scheduleAtFixedRate(run, delay, period, unit) : executor.schedule(run, delay, unit);
            return scheduled;
        }

        @Override
        public Unsafe unsafe() {
            return null;
        }

        private class Task implements ScheduledTask {
            private final int id;
            private final Plugin owner;
            private final Runnable task;
            private volatile Future<?> future;

            Task(int id, Plugin owner, Runnable task) {
                this.id = id;
                this.owner = owner;
                this.task = task;
            }

            @Override
            public int getId() {
                return id;
            }

            @Override
            public Plugin getOwner() {
                return owner;
            }

            @Override
            public Runnable getTask() {
                return task;
            }

            @Override
            public void cancel() {
                future.cancel(false);
                tasks.remove(id);
            }
        }
    }
}
