/*
 * Mirrors the ZooKeeper nodes /dict, /synonyms and /lib into directories of the same names under
 * the Solr home, and keeps them current through ZooKeeper watches. startManage makes sure each
 * node exists and runs synchronizeData. That method diffs the node's children against the local
 * directory and calls sychronizeSingleFile per child, which writes changed data, backs up the old
 * file and records a status entry in synchonizeInfo. FloderWathcer re-runs the diff when children
 * change and DataWatcher re-syncs one file when its data changes, while per-directory callbacks
 * reload dictionaries or drop cached synonyms after a write or removal. nodeMap, synchonizeInfo
 * and watchSessions are only touched under the handler's lock, and the showinfo and synchronize
 * request actions expose that state or trigger an unwatched pass.
 */
package cn.melneria.search.plugins.cloud;

import cn.melneria.search.plugins.parser.SynonymsLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.solr.cloud.ZkController;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkClientConnectionStrategy;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.handler.admin.CollectionsHandler;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.wltea.analyzer.dic.Dictionary;

/**
 * Extends CollectionsHandler, so any action other than showinfo and synchronize falls through to
 * the standard collections API.
 */
public class CloudManagerHandler extends CollectionsHandler {

    private static Logger                         logger          = LoggerFactory.getLogger(CloudManagerHandler.class);
    private SolrZkClient                          zkClient;
    private String                                solrHome;
    /**
     * Each node maps to the local directory of the same name under solrHome, and DataWatcher
     * relies on that by resolving a changed node's path straight against solrHome.
     */
    private static final String                   DICT_NODE       = "/dict";
    private static final String                   SYNONYMS_NODE   = "/synonyms";
    public static final String                    SYNONYMS_LOCAL  = "synonyms";
    private static final String                   LIB_NODE        = "/lib";
    /**
     * Local files ending in this suffix, or starting with a dot, are kept out of the diff, so
     * backups are not backed up again or treated as removed nodes.
     */
    private static final String                   BACKUP_FILE_POSTFIX =".backup";
    /**
     * Children last seen per ZooKeeper path; a missing entry marks the first pass for that path,
     * new children are added as they are written, and children gone remotely are removed.
     */
    private Map<String, Set<String>>              nodeMap         = new HashMap<String, Set<String>>();
    /**
     * Latest outcome per child node path: sync time, local path, an optional backup path and a
     * status of CREATE, UPDATE, NO_CHANGE or DELETE, replaced on each pass over that child.
     */
    private Map<String, NamedList<Object>>        synchonizeInfo  = new HashMap<String, NamedList<Object>>();
    /**
     * Maps a ZooKeeper path to the session in which its watches were set. An expired session's
     * watches are gone, so a new session's first watched pass reads and watches every child again.
     */
    private Map<String, Long>                     watchSessions   = new HashMap<String, Long>();
    /**
     * Gates mirroring of /lib, which gets no callback, so lib files are only written and backed
     * up.
     */
    private boolean                               manageLib       = true;
    
    public CloudManagerHandler(CoreContainer cc) {
        super(cc);
        ZkController con = cc.getZkController();
        this.solrHome = cc.getSolrHome();
        // Without a ZkController there is no ZooKeeper client, so neither the connection listener
        // nor the initial pass is set up.
        if (con == null) {
            logger.error("ZkController is null,not in a cloud envrioment");
            return;
        }
        zkClient = con.getZkClient();
        // The listener fires on each connection; a new session has lost every watch, so a watched
        // pass runs again once the client reports CONNECTED.
        zkClient.getZkClientConnectionStrategy().addConnectedListener(new ZkClientConnectionStrategy.ConnectedListener() {

            @Override
            public void connected() {
                // Polls every 10 ms for up to 10 * 1000 = 10000 ms; on timeout the pass is skipped
                // and only logged.
                int maxWait = 10 * 1000;
                long start = System.currentTimeMillis();
                 // poll until the zookeeper client reports CONNECTED or the wait times out
                 if (zkClient.getSolrZooKeeper().getState() != ZooKeeper.States.CONNECTED) {
                     logger.info("ZkClient state:"+zkClient.getSolrZooKeeper().getState());
                     while (zkClient.getSolrZooKeeper().getState() != ZooKeeper.States.CONNECTED) {
                         if (System.currentTimeMillis() - start >= maxWait) {
                             logger.error("Waiting for CONNECTED in {}ms timeout", maxWait);
                             return;
                         }
                         try {
                             Thread.sleep(10);
                         } catch (InterruptedException e) {}
                     }
                 }
                 logger.info("ZkClient state:"+zkClient.getSolrZooKeeper().getState());
                startManage(true);
            }
        });
        // Initial watched pass, so the local directories match ZooKeeper before the first request.
        startManage(true);
    }
    
    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
        // showinfo returns a copy of synchonizeInfo taken under the lock; synchronize first runs a
        // pass that sets no watchers, then returns the same copy.
        String action = req.getParams().get("action");
        if ("showinfo".equals(action)) {
            synchronized (this) {
                rsp.add("synchonizeInfo", new HashMap<String, NamedList<Object>>(synchonizeInfo));
            }
        } else if ("synchronize".equals(action)) {
            startManage(false);
            synchronized (this) {
                rsp.add("synchonizeInfo", new HashMap<String, NamedList<Object>>(synchonizeInfo));
            }
        } else {
            super.handleRequestBody(req, rsp);
        }
        
    }
    
    @Override
    public String getDescription() {
        return null;
    }
    
    @Override
    public String getSource() {
        return null;
    }
    
    /**
     * The mirrors run in order inside one try, so an exception on /dict also skips /synonyms and
     * /lib for this pass and is only logged.
     */
    private synchronized void startManage(boolean watch) {
        try {
            validExists(DICT_NODE);
            synchronizeData(DICT_NODE, "dict", watch, new FileSynchonizedHandler() {
                
                @Override
                public void handle(String operation, String nodePath, File file) {
                    // The site is the file name before the last dot: "news.dic" reloads site
                    // "news". A name without a dot is no site's file.
                    int dot = file.getName().lastIndexOf('.');
                    if (dot >= 0) {
                        Dictionary.reloadDic(file.getName().substring(0, dot));
                    }
                }
            });
            validExists(SYNONYMS_NODE);
            synchronizeData(SYNONYMS_NODE, SYNONYMS_LOCAL, watch, new FileSynchonizedHandler() {
                
                @Override
                public void handle(String operation, String nodePath, File file) {
                    // Same name rule as for dictionaries: the cached synonyms for the name before
                    // the last dot are dropped for this solrHome.
                    int dot = file.getName().lastIndexOf('.');
                    if (dot >= 0) {
                        SynonymsLoader.removeCachedSynonyms(file.getName().substring(0, dot), solrHome);
                    }
                }
            });
            
            if (manageLib) {
                validExists(LIB_NODE);
                synchronizeData(LIB_NODE, "lib", watch, null);
            }
        } catch (Exception e) {
            logger.error("Start manage path error", e);
        }
        
    }
    
    /**
     * Creates the node when absent; NodeExistsException is ignored because another client may
     * create the node between the exists check and makePath.
     */
    private void validExists(String path) throws KeeperException, InterruptedException {
        try {
            if (zkClient.exists(path, null, true) == null) {
                zkClient.makePath(path, true);
            }
        } catch (KeeperException.NodeExistsException e) {
        // ignore
        }
    }
    
    /**
     * The first call for a path writes every child and backs up local files that have no matching
     * child. Later calls write only new children or those whose local file is gone (every child on
     * the first watched call of a new session), and back up children removed remotely. Content
     * changes of known children arrive through DataWatcher, not here.
     */
    private synchronized void synchronizeData(String path, String local, boolean watch, FileSynchonizedHandler handler) throws KeeperException, InterruptedException, IOException {
        logger.info("Start synchronize data from remote:{} to local:{}", path, local);
        Set<String> nodes = nodeMap.get(path);
        // A FloderWathcer passed here re-arms ZooKeeper's one-shot child watch on every watched
        // pass.
        List<String> childs = zkClient.getChildren(path, watch ? new FloderWathcer(local, handler) : null, true);
        Long session = zkClient.getSolrZooKeeper().getSessionId();
        // The put runs only when watch is true, so unwatched passes record no session; after a
        // reconnect with a new session id the put returns the old id, rewatch becomes true, and
        // every child is re-read with a fresh DataWatcher.
        boolean rewatch = watch && !session.equals(watchSessions.put(path, session));
        File parentFloder = new File(solrHome, local);
        if (!parentFloder.exists()) {
            if (!parentFloder.mkdir()) {
                throw new IOException("Create directory " + parentFloder.getAbsolutePath() + " fail");
            }
        }
        // get all file
        Set<String> allFile = new HashSet<String>();
        // File.list returns null on an I/O error or a non-directory, which isNotEmpty treats like
        // an empty directory.
        String[] childFiles = parentFloder.list();
        if(ArrayUtils.isNotEmpty(childFiles)){
            for(String cf:childFiles){
                if(!cf.startsWith(".") && !cf.endsWith(BACKUP_FILE_POSTFIX)){
                    allFile.add(cf);
                }
            }
        }
        // get remote and local diff nodes
        if (nodes == null) {
            // not in monitor
            // reg diff nodes
            nodeMap.put(path, new HashSet<String>(childs));
            // Each child found in ZooKeeper is removed from allFile before writing, so afterwards
            // allFile holds only local files with no remote counterpart.
            if (CollectionUtils.isNotEmpty(childs)) {
                for (String node : childs) {
                    allFile.remove(node);
                    String nodePath = path + "/" + node;
                    File file = new File(parentFloder, node);
                    sychronizeSingleFile(nodePath, file, watch, handler);
                }
            }
            // back up local files which don't exist in zookeeper
            for(String cf:allFile){
                // backup
                backupFile(new File(parentFloder,cf));
            }
        } else {
            for (String node : childs) {
                File file = new File(parentFloder, node);
                if (!nodes.contains(node) || !file.exists() || rewatch) {
                    // The child is marked known before the write, so if the write throws, a later
                    // pass retries it only when its file is missing or the session is new.
                    nodes.add(node);
                    sychronizeSingleFile(path + "/" + node, file, watch, handler);
                }
                
            }
            Iterator<String> iterator = nodes.iterator();
            while (iterator.hasNext()) {
                String node = iterator.next();
                // A child kept in nodes but absent from childs was deleted in ZooKeeper; the local
                // file is backed up when present but left in place, and the handler gets DELETE
                // with a null node path.
                if (!childs.contains(node)) {
                    File localFile = new File(parentFloder, node);
                    // backup, when the local file was written
                    File backup = localFile.exists() ? backupFile(localFile) : null;
                    iterator.remove();
                    NamedList<Object> info = new NamedList<Object>();
                    synchonizeInfo.put(path + "/" + node, info);
                    info.add("lastSynchronizeTime", System.currentTimeMillis());
                    info.add("localPath", localFile.getPath());
                    if (backup != null) {
                        info.add("backup", backup.getPath());
                    }
                    String status = "DELETE";
                    info.add("status", status);
                    if (handler != null) {
                        handler.handle(status, null, localFile);
                    }
                }
            }
        }
    }
    
    private synchronized void sychronizeSingleFile(String nodePath, File localFile, boolean watch, FileSynchonizedHandler handler) throws KeeperException, InterruptedException, IOException {
        // The entry is stored before the read, so a child whose data comes back null keeps an
        // entry with time and path but no status.
        NamedList<Object> info = new NamedList<Object>();
        synchonizeInfo.put(nodePath, info);
        info.add("lastSynchronizeTime", System.currentTimeMillis());
        info.add("localPath", localFile.getPath());
        String status = null;
        // With watch true, each read attaches a new DataWatcher, re-arming the one-shot data
        // watch.
        byte[] data = zkClient.getData(nodePath, watch ? new DataWatcher(handler) : null, null, true);
        if (data == null) {
            return;
        }
        if (localFile.exists()) {
            // check diff
            if (localFile.length() == data.length && ArrayUtils.isEquals(data, FileUtils.readFileToByteArray(localFile))) {
                status = "NO_CHANGE";
                info.add("status", status);
                return;
            }
            // The previous content is copied aside before it is overwritten, so each UPDATE leaves
            // one backup.
            File backup = backupFile(localFile);
            info.add("backup", backup.getPath());
            status = "UPDATE";
        } else {
            status = "CREATE";
        }
        info.add("status", status);
        FileOutputStream fos = null;
        try {
            logger.info("Synchronzie zookeeper data from path[{}] to local file [{}]", nodePath, localFile.getAbsolutePath());
            fos = new FileOutputStream(localFile);
            fos.write(data);
            // Only CREATE and UPDATE reach the callback; NO_CHANGE returned earlier without
            // calling it.
            if (handler != null) {
                handler.handle(status, nodePath, localFile);
            }
        } finally {
            IOUtils.closeQuietly(fos);
        }
        
    }
    
    /**
     * Copies the file, keeping the original, to name + "." + yyyyMMddHHmmss + BACKUP_FILE_POSTFIX
     * in the same directory, e.g. news.dic becomes news.dic.<timestamp>.backup.
     */
    private File backupFile(File oraginal) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        File dest = new File(oraginal.getParentFile(), oraginal.getName() + "." + sdf.format(new Date()) + BACKUP_FILE_POSTFIX);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(oraginal);
            out = new FileOutputStream(dest);
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        return dest;
    }
    
    private class FloderWathcer implements Watcher {
        
        private String                  localPath;
        private FileSynchonizedHandler handler;
        
        public FloderWathcer(String localPath, FileSynchonizedHandler handler) {
            this.localPath = localPath;
            this.handler = handler;
        }
        
        public synchronized void process(WatchedEvent event) {
            // A null path or the None type marks a connection-state event, which names no node to
            // sync.
            if (event.getPath() == null || event.getType() == Event.EventType.None) {
                return;
            }
            try {
                // A child change re-runs the diff, which also registers a new FloderWathcer; any
                // other event type only re-arms this watcher through exists so the node stays
                // watched.
                if (event.getType() == Event.EventType.NodeChildrenChanged) {
                    synchronizeData(event.getPath(), localPath, true,handler);
                }else{
                    zkClient.exists(event.getPath(), this, true);
                }
            } catch (Exception e) {
                logger.error("Reregsiter watcher on event:" + event + " error", e);
            }
        }
        
    }
    
    private class DataWatcher implements Watcher {
        private FileSynchonizedHandler handler;
        public DataWatcher(FileSynchonizedHandler handler) {
            this.handler = handler;
        }
        
        @Override
        public void process(WatchedEvent event) {
            if (event.getPath() == null || event.getType() == Event.EventType.None) {
                return;
            }
            // Only data changes are handled here; a deleted child reaches the folder watcher as a
            // child change of its parent.
            if (event.getType() == Event.EventType.NodeDataChanged) {
                // The node path doubles as a relative path: /dict/news.dic resolves to
                // solrHome/dict/news.dic, the same file synchronizeData writes.
                File file = new File(solrHome, event.getPath());
                synchronized (this) {
                    try {
                        sychronizeSingleFile(event.getPath(), file, true, handler);
                    } catch (Exception e) {
                        logger.error("Synchronize file [" + file.getAbsoluteFile() + "] error", e);
                    }
                }
                
            }
        }
        
    }
    
    /**
     * Called after a local file is created, updated or marked deleted; operation is the status
     * string and nodePath is null for DELETE.
     */
    private interface FileSynchonizedHandler {
        
        public void handle(String operation, String nodePath, File file);
    }
}
