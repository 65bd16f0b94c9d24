package com.zenriza.engine.main.repository.internal;

import com.zenriza.engine.Global;
import com.zenriza.engine.common.delivery.DeliveryBuilder;
import com.zenriza.engine.core.repository.IDeliveryRepositoryInfo;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin.DeliveryDelta;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin.DeliveryInfo;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.delivery.Utils;
import com.zenriza.engine.main.repository.IDeliveryRepository;
import com.zenriza.engine.main.repository.IMemoryDelivery;
import com.drarara.xdi.engine.common.exceptions.EngineExceptionI;
import com.drarara.xdi.runtime.xdg.XdgHarvestingPublisher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Accès aux livraisons d'un dépôt au travers de son plugin
 *
 */
public final class DeliveryRepository implements IDeliveryRepository {

	private final IDeliveryRepositoryPlugin deliveryRepositoryPlugin;
	private final IDeliveryRepositoryInfo deliveryRepositoryStore;
	/**
	 * Keyed by delivery name. Each entry holds the parsed copies of one delivery, one per
	 * configuration.
	 */
	private final Map<String, MemoryCache> memoryCaches = Collections.<String, MemoryCache>synchronizedMap(new HashMap<String, MemoryCache>());
	
	/**
	 * Stands in for a null configuration. A configuration string equal to this value shares the
	 * same entry.
	 */
	private static final String noConfigurationKey = "_|NO_CONF|_";
	private static final String cachedDeliveryPrefix = "cachefile.";
	private static final String cachedDeliverySuffix = ".deliv";
    private static final String deliveryNameMarkup = "deliveryName";

	/**
	 * Snapshot of the delivery file used to detect change. totalSpace holds File.getTotalSpace(),
	 * the size of the partition holding the file.
	 */
	private class MemoryCache {
		private File file;
		private Map<String, IMemoryDelivery> memoryDeliveries = Collections.<String, IMemoryDelivery>synchronizedMap(new HashMap<String, IMemoryDelivery>());
		private long totalSpace, lastModified;
	}

	private Logger logger = LogManager.getLogger(DeliveryRepository.class);
	
	/**
	 * Dossier de cache du dépôt
	 */
	private File cacheFolder;
	private boolean enableMemoryCache;
	
    /**
     * 
     * @param cacheFolderPath If null, then cache is in the relative <tt>Global.REPOSITORY_CACHE_FOLDER/&lt;deliveryRepositoryInfo;name></tt> 
     * @param enableMemoryCache
     * @param deliveryRepositoryPlugin
     */
	public DeliveryRepository(String cacheFolderPath, boolean enableMemoryCache, IDeliveryRepositoryPlugin deliveryRepositoryPlugin ) {
		this.deliveryRepositoryPlugin = deliveryRepositoryPlugin;
		this.deliveryRepositoryStore = deliveryRepositoryPlugin.getInfos();
		this.enableMemoryCache = enableMemoryCache;
		
		// Without a store, no cache folder is created and the plugin is not given one.
		if(deliveryRepositoryStore != null) {
			if(cacheFolderPath != null) {
				this.cacheFolder = new File( cacheFolderPath);
			}
			else {
				// For example, a repository named "main" gets REPOSITORY_CACHE_FOLDER/main.
				this.cacheFolder = new File(Global.REPOSITORY_CACHE_FOLDER + File.separator + this.getName() );
			}
			this.cacheFolder.mkdirs();
			this.deliveryRepositoryPlugin.setCacheFolder(this.cacheFolder);
		}
	}

	@Override
    final public String toString() {
		return "name=" + this.getName() + " cacheFolder=" + this.getCacheFolder() + " webservice=" + this.isWebservice() + " default=" + isDefault()
				+ " pollingInterval=" + getSynchronizationPollingInterval() + " scanMode=" + getScanMode();
	}

	@Override
	public final IDeliveryRepositoryInfo getInfo() {
		return this.deliveryRepositoryStore;
	}

	@Override
	public final File getCacheFolder() { return this.cacheFolder; }

	@Override
	final public String getName() {
		final String name = this.deliveryRepositoryStore.getName();
		return name;
	}

	@Override
	final public boolean isWebservice() {
		final boolean webService = this.deliveryRepositoryStore.isWebservice();
        return webService;
	}

	@Override
	final public boolean isDefault() {
		final boolean defaultRepository = this.deliveryRepositoryStore.isDefault();
        return defaultRepository;
	}

	@Override
	final public long getSynchronizationPollingInterval() {
		final int pollingInterval = this.deliveryRepositoryStore.getSynchPollingInterval();
        return pollingInterval;
	}

	@Override
	final public String getScanMode() {
		final String scanMode = this.deliveryRepositoryStore.getStringScanMode();
        return scanMode;
	}

	@Override
	final public DeliveryDelta getDifferences() throws Exception {
		final DeliveryDelta deliveryDelta = new DeliveryDelta();
		// Order matters: the call with false returns the cached state before the rescan, and the
		// call with true then rescans. Swapping them would make both maps equal and report no
		// change.
		final Map<String, DeliveryInfo> previousDeliveries = this.deliveryRepositoryPlugin.getDeliveriesInfo (false);
		final Map<String, DeliveryInfo> actualDeliveries = this.deliveryRepositoryPlugin.getDeliveriesInfo (true);

		final Set<String> removedNames = new HashSet<String> ( previousDeliveries.keySet () );
		final Set<String> actualNames = new HashSet<String> ( actualDeliveries.keySet () );
		removedNames.removeAll ( actualNames );

		deliveryDelta.getRemoved().addAll (removedNames);

		// An empty previous map means the first scan, so every current delivery is reported as
		// created.
		if (!previousDeliveries.isEmpty ()) {
			for (final Entry<String, DeliveryInfo> entry : actualDeliveries.entrySet ()) {
				final DeliveryInfo actualDelivery = entry.getValue ();
				final String name = entry.getKey ();
				final DeliveryInfo previousDelivery = previousDeliveries.getOrDefault (name, null);

				if (previousDelivery == null) {
					// livraison absente jusqu'à présent
					deliveryDelta.getCreated().add (name);
				} else {
					final String previousId = previousDelivery.getId ();
					final String previousVersion = previousDelivery.getVersion ();
					final String actualId = actualDelivery.getId ();
					final String actualVersion = actualDelivery.getVersion ();

					// analyse les différences non nulle
					final boolean idDiff = previousId == null && actualId != null || previousId != null && !previousId.equals (actualId);
					final boolean versionDiff = previousVersion == null && actualVersion != null || previousVersion != null && !previousVersion.equals (actualVersion);

					if (idDiff || versionDiff) {
						// la livraison a été MAJ
						deliveryDelta.getUpdated().add (name);
					} // sinon la livraison n'a pas changé
				}
			}
		} else {
			// tout le dépôt est nouveau
			deliveryDelta.getCreated().addAll (actualNames);
		}
		return deliveryDelta;
	}

	@Override
	final public List<String> getLstDeliveries(Long maxLastModifiedDate) throws Exception {
		final List<String> deliveries = new ArrayList<String>();
		final Collection<DeliveryInfo> deliveriesInfo = this.deliveryRepositoryPlugin.getDeliveriesInfo (true).values();
		
		for (final DeliveryInfo deliveryInfo : deliveriesInfo) {
			final long lastModified = deliveryInfo.getLastModified ();
			// A null bound includes everything, and a lastModified of 0 is always included. The
			// test is strict: with a bound of 1000, a file stamped 1000 is excluded and 1001 is
			// included.
			if (maxLastModifiedDate == null || lastModified == 0 || lastModified > maxLastModifiedDate) {
				// Returns the name read from the delivery content, not the map key.
				final String name = deliveryInfo.getName ();
				deliveries.add ( name );
			}
		}
		return deliveries;
	}

	@Override
	final public boolean exists(String deliveryName) throws Exception {
		// This resyncs the single file, so a deleted or unparsable delivery gives false.
		final DeliveryInfo info = this.deliveryRepositoryPlugin.getDeliveryInfo (deliveryName);
		if(info != null) {
			return true;
		} 
		return false;
	}

	@Override
    final public DeliveryInfo putDelivery(final InputStream inputStream, final String deliveryName) throws Exception {
		final DeliveryInfo deliveryInfo = deliveryRepositoryPlugin.putDelivery(inputStream, deliveryName);
        // Harvest errors are logged inside xdgHarvest and never fail the put.
        xdgHarvest(deliveryInfo);
        return deliveryInfo;
	}
	
	@Override
	final public void removeDelivery(final String deliveryName) throws Exception {
		this.deliveryRepositoryPlugin.removeDelivery(deliveryName);
	}
	
	@Override
	final public List<Delivery> getDeliveries(final List<String> ids, final Long maxLastModifiedDate) throws Exception {
		final List<Delivery> deliveries = new ArrayList<Delivery>();
		final Collection<DeliveryInfo> deliveriesInfo = this.deliveryRepositoryPlugin.getDeliveriesInfo (true).values();
		
		for (final DeliveryInfo deliveryInfo : deliveriesInfo) {
			final long lastModified = deliveryInfo.getLastModified ();
			final String id = deliveryInfo.getId ();
			// A null id list means every id.
			if ((maxLastModifiedDate == null || lastModified == 0 || lastModified > maxLastModifiedDate)
					&& (ids == null || ids.contains(id))) {
				final Delivery delivery = getDelivery(deliveryInfo);
				deliveries.add (delivery);
			}
		}
		return deliveries;
	}

	@Override
	final public IMemoryDelivery getMemoryDelivery(final String name, final String configuration) throws Exception {
		final DeliveryInfo info = this.deliveryRepositoryPlugin.getDeliveryInfo (name);
		IMemoryDelivery memoryDelivery = null;

		// The first lookup runs without a lock. On a miss it is repeated under the cache lock, so
		// each configuration is parsed at most once per cache state. getMemoryCache clears that
		// state under the same lock when the file changes.
		if (this.enableMemoryCache) {
			// memory cache enable, get the cache corresponding to the delivery
			final MemoryCache memoryCache = getMemoryCache (info);
			// from that cache, get the memory delivery corresponding to the configuration
			if (configuration == null) {
				memoryDelivery = memoryCache.memoryDeliveries.get (noConfigurationKey);
			} else {
				memoryDelivery = memoryCache.memoryDeliveries.get (configuration);
			}
            // test if it exists
            if (memoryDelivery == null) {
            	// synchronized on cache to test another time and modify if needed
                synchronized (memoryCache) {

                	// test it again
                    memoryDelivery = memoryCache.memoryDeliveries.get (configuration == null ? noConfigurationKey : configuration);
                    // if does not exists, then
                    if (memoryDelivery == null) {
                    	// Create memory delivery form inputstream
                    	memoryDelivery = getMemoryDeliveryfromName (info, configuration);
                    	// put it in the cache
                    	if (configuration == null) {
                    		// configuration null use referenced NO CONF key for map
                    		memoryCache.memoryDeliveries.put (noConfigurationKey, memoryDelivery);
                    	} else {
                    		// else put it in cache
                    		memoryCache.memoryDeliveries.put (configuration, memoryDelivery);
                    	}
                    }
                }
            }
        } else {
        	// memory cache disable, create the memory delivery from inputStream
        	memoryDelivery = getMemoryDeliveryfromName (info, configuration);
        }

		return memoryDelivery;
	}

	@Override
	final public File getDeliveryFile(String deliveryName) throws Exception {
		return this.deliveryRepositoryPlugin.getDeliveryContent(deliveryRepositoryPlugin.getDeliveryInfo(deliveryName));
	}
	
	@Override
	final public Delivery getDelivery(String deliveryName, boolean force) throws Exception {
	    final DeliveryInfo deliveryInfo = deliveryRepositoryPlugin.getDeliveryInfo(deliveryName);
	    return getDelivery(deliveryInfo);
	}
	
	private Delivery getDelivery(DeliveryInfo deliveryInfo) throws Exception {
		// The name is set on the object handed to the parser before parsing starts.
		InputStream inputStream = new FileInputStream(this.deliveryRepositoryPlugin.getDeliveryContent(deliveryInfo));
        Delivery delivery = new Delivery();
        delivery.setName(deliveryInfo.getName());
        
        delivery = Utils.parseDelivery(inputStream, Global.engineServer.getWsdlAPI(), null, null, delivery) ;
        return delivery;
	}


	@Override
	final public InputStream getInputStream (String deliveryName) throws Exception {
	    final DeliveryInfo deliveryInfo = deliveryRepositoryPlugin.getDeliveryInfo(deliveryName);
	    final File deliveryContent = deliveryRepositoryPlugin.getDeliveryContent(deliveryInfo);
	    return new FileInputStream(deliveryContent);
	}

	/**
	 * Crée la livraison en mémoire à partir du fichier de la livraison
	 * @param info le descriptif de la livraison
	 * @param configuration la configuration à appliquer, ou null
	 * @return la livraison en mémoire
	 * @throws Exception
	 */
	private IMemoryDelivery getMemoryDeliveryfromName(final DeliveryInfo info, final String configuration) throws Exception {
		IMemoryDelivery memoryDelivery = null;
		InputStream inputStream = null;

		try { 
			// MemoryDelivery reads the whole stream into a DOM in its constructor, so the finally
			// block can close it on success or failure.
			inputStream = new FileInputStream(deliveryRepositoryPlugin.getDeliveryContent(info));
			memoryDelivery = new MemoryDelivery (inputStream, info.getName (), configuration);

		} catch (Exception exception) {
			throw exception;
		} finally {
			if (inputStream != null) {
				inputStream.close ();
			}
		}
		return memoryDelivery;
	}

	/**
	 * Obtient le cache mémoire de la livraison, vidé si son fichier a changé
	 * @param info le descriptif de la livraison
	 * @return the Memory Cache
	 * @throws Exception
	 */
	private MemoryCache getMemoryCache(final DeliveryInfo info) throws Exception {
		// Fast path without the lock. The second lookup under the map lock ensures only one
		// MemoryCache is created per name.
		MemoryCache cache = this.memoryCaches.get (info.getName ());
		// if cache does not exists then
		if (cache == null) {
			// synchronized on memory caches and then add the new MemoryCache with delivery name to memoryCaches
			synchronized (this.memoryCaches) {
				// maybe the cache was created in between
				cache = this.memoryCaches.get (info.getName());
				if (cache == null) {
					// we have really to create the cache
					cache = new MemoryCache();
					this.memoryCaches.put(info.getName(), cache);
				}
			}
		}

		// synchronized on cache for updating its file if needed
		synchronized (cache) {
			// The cache is reset when it has no file yet or when the recorded totalSpace or
			// lastModified differ. Clearing it drops the parsed copies for all configurations.
			File file = null;
			try {
				file = info.getFile();

			} catch ( Exception e ) {
				// fichier de la livraison introuvable : retire son cache
				this.memoryCaches.remove (info.getName ());
				throw e;
			}
			// if map does not contain file info or if file differs from it then we have to put /update it in map
	        if (cache.file == null || cache.totalSpace != file.getTotalSpace() || cache.lastModified != file.lastModified() ) {
	        	// update cache in registry
	        	cache.file = file;
	        	// Update file size/date references
	        	cache.totalSpace = cache.file.getTotalSpace();
	        	cache.lastModified = cache.file.lastModified();
	        	// Reset cache for this delivery
	        	cache.memoryDeliveries.clear();
	        }
		}

		return cache;
	}

	
    /**
     * Parse le flux de la livraison passé en paramètre pour le transformer en Document
     * Si la configuration est fournie, elle est appliquée à la livraison avant le parsing
     * En cas d'erreur, une EngineExceptionI est levée
     * @param io
     * @param deliveryName
     * @param useDeliveryConfiguration
     * @return le document
     * @throws EngineExceptionI
     */
    public static final Document parseDelivery(InputStream io, final String deliveryName, final String useDeliveryConfiguration) throws EngineExceptionI {
        final DeliveryBuilder db;
        try {
        	Document doc;
            if (useDeliveryConfiguration != null) { // apply appropriate configuration
                db = new DeliveryBuilder(useDeliveryConfiguration);
                // The configuration is applied by replacing the input with the builder's output
                // stream. The builder's own error is checked only after that output has been
                // parsed.
                io = db.pipedBuild(io);
            }
            else {
                db = null;
            }
    
			// Parse le document sans résoudre les entités externes
			 DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			 String FEATURE;
	            // With external general and parameter entities turned off, the parser does not
	            // load content referenced by external entity declarations.
	            FEATURE = "http://xml.org/sax/features/external-general-entities";
	            docBuilderFactory.setFeature(FEATURE, false);
	             FEATURE = "http://xml.org/sax/features/external-parameter-entities";
	            docBuilderFactory.setFeature(FEATURE, false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = null;
			// The delivery name is attached to the document as user data under deliveryNameMarkup.
			doc = docBuilder.parse(io);
	
			// Store the delivery name in the document
			doc.setUserData(deliveryNameMarkup, deliveryName, null);
			
			if (db != null && db.getException() != null) {
			    throw new EngineExceptionI(Messages.getString("DeliveryRepository.1"), db.getException());
			}
            return doc;
        } catch (Exception e) {
            // Every failure, including the EngineExceptionI thrown just above, is wrapped again
            // with the DeliveryRepository.0 message.
            throw new EngineExceptionI(Messages.getString("DeliveryRepository.0"), e);
        }
    }

	@Override
	public IDeliveryRepositoryPlugin getPlugin() {
		return this.deliveryRepositoryPlugin;
	}
	
	/**
	 * Publie le contenu de la livraison déployée dans la couche xDG
	 * 
	 * @param deliveryInfo le descriptif du fichier livraison déployée
	 */
	@SneakyThrows
	private void xdgHarvest(DeliveryInfo deliveryInfo) {
        XdgHarvestingPublisher publisher = Global.getXdgHarvestedManager().getXdgPublisher();
        if (publisher == null) {
            // no publisher: nothing to harvest
            return;
        }
        // The supplier returns this same open stream, which is valid only during
        // harvestFromDelivery. try-with-resources closes it afterwards.
        try (InputStream is = new FileInputStream(this.deliveryRepositoryPlugin.getDeliveryContent(deliveryInfo))) {
            // Directly harvest from the delivery content
            publisher.harvestFromDelivery(deliveryInfo.getName() + ".xdg", () -> is);
        } catch (Exception e) {
            // Logged and not rethrown, so a harvest failure never affects the caller.
            logger.error("Failed to extract xDG metadata from delivery {}", deliveryInfo.getName(), e);
        }
	}
}
