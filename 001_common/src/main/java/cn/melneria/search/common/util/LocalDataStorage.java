/*
 * Stores string data under string keys with an expiry time, keeping each entry both in a memory
 * map and in a file in one directory. The file name is the URL-safe Base64 form of the key's UTF-8
 * bytes. Reads try memory first and fall back to the file, caching what they parse. Expiry is
 * enforced only when an entry is read. Every map and file operation holds the lock on memoryCache.
 * getInstance hands out one shared instance per absolute directory path.
 */
package cn.melneria.search.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class LocalDataStorage {

	private File storeDirectory;

	/**
	 * Not thread-safe by itself: it doubles as the lock guarding both this map and the files on
	 * disk.
	 */
	private Map<String, StorageData> memoryCache = new HashMap<String, StorageData>();

	private LocalDataStorage(File storeDirectory) {
		this.storeDirectory = storeDirectory;
	}

	/**
	 * 清理全部缓存
	 */
	public void clearAll() {
		synchronized (memoryCache) {
			// Only keys currently held in memory are visited, so files that were never read or
			// written through this instance stay on disk.
			for (String key : memoryCache.keySet()) {
				File file = getLocalFile(key);
				file.delete();
			}
			memoryCache.clear();
		}
	}

	/**
	 * 清除该Key存储的数据
	 * 
	 * @param key
	 *            String
	 */
	public void removeData(String key) {
		synchronized (memoryCache) {
			File file = getLocalFile(key);
			file.delete();
			memoryCache.remove(key);
		}
	}

	public void storeData(String key, String data, long live, TimeUnit unit) throws IOException {
		long now = System.currentTimeMillis();
		// Epoch milliseconds; for example live 5 with TimeUnit.MINUTES adds 300000 to now.
		long expireAt = now + unit.toMillis(live);
		synchronized (memoryCache) {
			// File layout read back by readLocal: key, store time and expiry each on their own
			// line, then the data, which may itself contain newlines.
			StringBuilder content = new StringBuilder();
			content.append(key).append("\n");
			content.append(now).append("\n");
			content.append(expireAt).append("\n");
			content.append(data);

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(getLocalFile(key));
				IOUtils.write(content, fos, "UTF-8");

				// The memory entry is updated only after the file write succeeds; if writing
				// throws, the map keeps its previous value.
				StorageData sd = new StorageData();
				sd.setData(data);
				sd.setStoreAt(now);
				sd.setUrl(key);
				sd.setExpire(expireAt);
				memoryCache.put(key, sd);
			} finally {
				IOUtils.closeQuietly(fos);
			}
		}
	}

	public StorageData getStorageData(String key) throws IOException {
		StorageData data;
		synchronized (memoryCache) {
			data = memoryCache.get(key);
		}

		// A memory miss falls back to the file, and readLocal caches what it parses.
		if (data == null) {
			data = readLocal(key);
		}
		if (data != null) {
			// Expiry is checked only here, when an entry is read. Expired entries are reported as
			// null and removed from memory and disk, unless another thread has stored a new one
			// meanwhile.
			if (System.currentTimeMillis() >= data.getExpire()) {
				synchronized (memoryCache) {
					if (memoryCache.get(key) == data) {
						memoryCache.remove(key);
						File file = getLocalFile(key);
						file.delete();
					}
				}
				data = null;
			}
		}

		return data;
	}

	private StorageData readLocal(String key) throws IOException {
		File file = getLocalFile(key);
		// Checked once without the lock and again inside it, because another thread may delete the
		// file in between.
		if (!file.exists()) {
			return null;
		}
		synchronized (memoryCache) {
			if (!file.exists()) {
				return null;
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				String content = IOUtils.toString(fis, "UTF-8");
				// An empty or whitespace-only file is deleted and treated as absent.
				if (StringUtils.isBlank(content)) {
					file.delete();
					return null;
				}
				try {
					StorageData parsed = new StorageData();
					// The limit of 4 keeps any newlines inside the data in the last part instead
					// of splitting them off.
					String[] arr = content.split("\\n", 4);
					parsed.setUrl(arr[0]);
					parsed.setStoreAt(Long.parseLong(arr[1]));
					parsed.setExpire(Long.parseLong(arr[2]));
					parsed.setData(arr[3]);
					memoryCache.put(key, parsed);
					return parsed;
				} catch (Exception e) {
					file.delete();
					return null;
				}
			} finally {
				IOUtils.closeQuietly(fis);
			}

		}
	}

	private File getLocalFile(String key) {
		return new File(storeDirectory, formatKey(key));
	}

	private String formatKey(String key) {
		return Base64.encodeBase64URLSafeString(key.getBytes(Charset.forName("UTF-8")));
	}

	private static Map<String, LocalDataStorage> storageMap = new ConcurrentHashMap<String, LocalDataStorage>();

	public static LocalDataStorage getInstance() {
		return getInstance("Local_Data_Storage");
	}

	/**
	 * A null path becomes "", which resolves to the working directory. Instances are keyed by
	 * absolute path, so two spellings of the same path share one instance. The second lookup
	 * inside the lock stops two threads from creating separate instances for one directory.
	 */
	public static LocalDataStorage getInstance(String storePath) {
		if (storePath == null) {
			storePath = "";
		}
		File file = new File(storePath);
		LocalDataStorage storage = storageMap.get(file.getAbsolutePath());
		if (storage == null) {
			synchronized (storageMap) {
				storage = storageMap.get(file.getAbsolutePath());
				if (storage == null) {
					if (!file.exists()) {
						file.mkdirs();
					}
					storage = new LocalDataStorage(file);
					storageMap.put(file.getAbsolutePath(), storage);

				}
			}
		}

		return storage;
	}

	/**
	 * url holds the key the entry was stored under; expire and storeAt are epoch milliseconds.
	 */
	public final static class StorageData {
		private String url;
		private String data;
		private long expire;
		private long storeAt;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public long getExpire() {
			return expire;
		}

		public void setExpire(long expire) {
			this.expire = expire;
		}

		public long getStoreAt() {
			return storeAt;
		}

		public void setStoreAt(long storeAt) {
			this.storeAt = storeAt;
		}

	}

}
