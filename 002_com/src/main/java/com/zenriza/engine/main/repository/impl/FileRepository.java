package com.zenriza.engine.main.repository.impl;

import com.zenriza.engine.Global;
import com.zenriza.engine.core.repository.DeliveryRepositoryPluginUtils;
import com.zenriza.engine.core.repository.IDeliveryRepositoryInfo;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.delivery.Delivery;
import com.zenriza.engine.delivery.Utils;
import com.zenriza.engine.main.repository.stores.FileRepositoryStore;
import com.zenriza.engine.shared.plugin.IPluginFactory.IPluginConfiguration;
import com.zenriza.engine.shared.plugin.IPluginFactory.IRelativePathResolver;
import com.zenriza.engine.wsdl.WsdlAPI;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXParseException;

/**
 * Plugin d'accès au dépôt de livraisons sur un répertoire du disque local ou du partage réseau
 *
 */
public final class FileRepository implements IDeliveryRepositoryPlugin {
	
	/**
	 * Afin d'accélerer les consultations ultérieures, la source de donnée maintient une liste en mémoire des DeliveryInfo, indexée par nom de fichier
	 */
	private final Map<String, DeliveryInfo> deliveriesInfo = Collections.synchronizedMap( new HashMap<String, IDeliveryRepositoryPlugin.DeliveryInfo>() );
    private FileRepositoryStore fileRepositoryStore;

    /**
	 * L'emplacement du dépot contenant les livraisons
	 */
	private final File repositoryFolder;
	
    private WsdlAPI wsdlApi = null;
    private boolean isWebservice = false;
	
	/**
	 * Pattern de filtrage des fichiers, n'accepte que les fichiers portant l'extension de livraison
	 */
	private static final Pattern pattern = Pattern.compile ( "(.*)(\\." + Global.DELIVERY_EXTENSION + ")" );
	private final static String extension = "." + Global.DELIVERY_EXTENSION;
	
	/**
	 * Filtre de noms de fichier selon le pattern.
	 * Seuls les fichiers portant l'extension de livraison seront retournés
	 */
	private static final FilenameFilter filenameFilter = new FilenameFilter () {
		@Override
		public boolean accept (final File f, final String nom) {
			Matcher m = pattern.matcher ( nom );
			final boolean match = m.matches ();
			return match;
		}
	};

	/**
	 * Crée le dépôt à partir de sa configuration et crée le répertoire du dépôt s'il n'existe pas
	 * @param conf la configuration du plugin
	 * @param resolver le résolveur de chemins relatifs
	 */
	public FileRepository ( IPluginConfiguration conf, IRelativePathResolver resolver) {
		this.fileRepositoryStore = new FileRepositoryStore(conf, resolver) ;
		this.repositoryFolder = this.fileRepositoryStore.getAbsoluteFolder();
		if ( this.repositoryFolder != null && !this.repositoryFolder.exists() ) {
			this.repositoryFolder.mkdirs();
		}
        // Boolean.valueOf gives false for a missing property (null) and for any value other than
        // "true" in any letter case.
        this.isWebservice = Boolean.valueOf(conf.getProperty( "webservice" ));
	}

	/**
	 * Récupère le fichier de la livraison
	 * @param deliveryInfo le descriptif de la livraison
	 * @return Le fichier ou null si le descriptif ou son fichier n'existe pas
	 */
	@Override
	public final File getDeliveryContent (DeliveryInfo deliveryInfo) throws Exception {
		if (deliveryInfo != null && deliveryInfo.getFile() != null && deliveryInfo.getFile().exists()) {
			return deliveryInfo.getFile();
		} else {
			return null;
		}		
	}

	/**
	 * Renvoie la liste des livraisons disponibles ainsi que leur descriptifs
	 * @param bForceSynch Force l'implémentation à se resynchroniser avec le dépôt des livraisons
	 * @return Une Map contenant les livraisons par nom et leur DeliveryInfo, ou une map vide si le dépôt ne contient rien
	 */
	@Override
	public final Map<String, DeliveryInfo> getDeliveriesInfo (final boolean bForceSynch) throws Exception {
		// The map's own lock is the one synchronizedMap uses, so holding it through the whole
		// rescan blocks single puts and removes from other threads until the snapshot is built.
		synchronized ( this.deliveriesInfo ) {
			if ( bForceSynch && this.repositoryFolder != null && this.repositoryFolder.exists() ) {
		        final File [] filesArray = this.repositoryFolder.listFiles( filenameFilter );
		        final List<File> files = Arrays.asList( filesArray );

		        // Créé un set contenant tous les noms de fichier connus
	        	final Set <String> unexist = new HashSet <String> ( this.deliveriesInfo.keySet());
		        
		        for (final File file : files) {
		           // retire le fichier de la liste des inexistants
		           unexist.remove( file.getName() );
		           this.synch( file );
		        }
	
		        // Retire de la table de correspondance les fichiers inexistants.
		        for (final String key : unexist) {
		        	this.deliveriesInfo.remove( key );
		        }
			}
			// Returns a copy, so callers can iterate it without the lock and cannot change the
			// cache through it.
			return (Map<String, DeliveryInfo>) new HashMap<String, DeliveryInfo>(this.deliveriesInfo);
		}
	}

	/**
	 * Cherche un fichier dans le dépôt.
	 * MAJ son descriptif et sa table de correspondances associée
	 * Si le fichier a été déplacé ou détruit son descriptif et son entrée dans la table de correspondance sont supprimés
	 * @param sLivraison le nom de la livraison
	 * @return le descriptif à jour, ou null si le fichier n'existe pas
	 * @throws Exception
	 */
	DeliveryInfo synch (final String sLivraison) throws Exception {
		// getFile appends the extension and throws IllegalArgumentException for a name that
		// resolves outside the repository folder.
		return this.synch ( this.getFile ( sLivraison ) );
	}
	
	/**
	 * Synchronise la map de fichiers tenue par l'implémentation avec le contenu du dépôt source
	 * Si le fichier a été déplacé ou détruit son descriptif et son entrée dans la table de correspondance sont supprimés
	 * @param f le fichier de la livraison
	 * @return le descriptif à jour, ou null si le fichier n'existe pas
	 * @throws Exception
	 */
	DeliveryInfo synch (final File f) throws Exception {
		synchronized ( this.deliveriesInfo ) {
			// Entries are keyed by the file name, extension included.
			DeliveryInfo info = this.deliveriesInfo.get (f.getName () );

			if ( f.exists () ) {
				// Le fichier existe, si l'info n'existe pas ou est périmée la (re)calcule
				if ( info == null || info.getLastModified () != f.lastModified () ) {
					info = this.getDeliveryInfo ( f );
					// A null result means the XML could not be parsed. Any older descriptor stays
					// in the map.
					if ( info != null ) {
						this.deliveriesInfo.put ( f.getName (), info );
					}
				}
	
				// Sinon l'info existe et c'est sa version la plus récente
			} else {
				// Le fichier n'existe pas, s'il existait on l'enlève des informations connues
				if ( info != null ) {
					this.deliveriesInfo.remove ( f.getName () );
				}
				info = null;
			}
			return info;
		}
	}

	/**
	 * Ajoute une livraison au dépôt
	 * @param inputStream Le flux contenant la livraison
	 * @param deliveryName L'Etiquette de la livraison dans le dépôt
	 * @return Le descriptif de la livraison ajoutée
	 */
	@Override
	public final DeliveryInfo putDelivery (InputStream inputStream, final String deliveryName) throws Exception {
		if (deliveryName == null || inputStream == null) {
			throw new Exception (Messages.getString ( "FileRepository.0" ) );
		}
		
		
		final File file = this.getFile ( deliveryName );
		DeliveryRepositoryPluginUtils.writeDelivery(file, inputStream);
		final File f2 = this.getFile ( deliveryName );
		
		// synch stores the descriptor under the file name. The next put adds it again under the
		// name read from the delivery content, which may differ from the file name.
		final DeliveryInfo livraisonInfo = this.synch ( f2 );
		if ( livraisonInfo != null ) {
			this.deliveriesInfo.put ( livraisonInfo.getName (), livraisonInfo );
		}

		return livraisonInfo;
	}
	
	/**
	 * Enleve la livraison du dépôt
	 * @param deliveryName l'étiquette de la livraison
	 * @throws Exception levée si la livraison n'existe pas ou ne peut pas être supprimée physiquement
	 */
	@Override
	public final void removeDelivery (final String deliveryName) throws Exception {
		// A null name is ignored without error.
		if (deliveryName != null) {
			final File file = this.getFile ( deliveryName );
			if ( !file.exists () ) {
				throw new IOException ( Messages.getString ( "FileRepository.2" )
						+ deliveryName + Messages.getString ( "FileRepository.3" ) );
			}
			// Files.delete throws if the file cannot be removed, so the map entry is dropped only
			// after a successful delete.
			Files.delete(file.toPath());
			this.deliveriesInfo.remove ( deliveryName );
		}
	}

	/**
	 * Obtient les informations sur une livraison
	 * @param file Le fichier représentant la livraison
	 * @return l'information mise à jour, ou null si la livraison n'est pas un XML valide
	 * @throws Exception
	 */
	private DeliveryInfo getDeliveryInfo (final File file) throws Exception {
		final DeliveryInfo deliveryInfo = new DeliveryInfo ();
		// The WSDL API is fetched once and only in webservice mode with a running server.
		// Otherwise the parse gets null.
		if(this.wsdlApi==null && this.isWebservice && Global.engineServer != null) {
            this.wsdlApi = Global.engineServer.getWsdlAPI();
        }
		// Only SAXParseException maps to null. Any other parse failure propagates to the caller.
		try{
			Delivery delivery = Utils.parseDelivery(file, wsdlApi, false);
			// If the parser returns null, an empty descriptor with no file is returned and cached.
			if(delivery != null) {
			    final String id = delivery.getId();
		    	final String name = delivery.getName();
		    	final String version = delivery.getVersion();
		    	
				deliveryInfo.setId ( id );
				deliveryInfo.setName ( name );
				deliveryInfo.setVersion ( version );

				deliveryInfo.setFile ( file );
				final long lastModified = file.lastModified ();
				deliveryInfo.setLastModified ( lastModified );
			}
        }
        catch(SAXParseException e){
            // Ne supprime pas les livraisons invalides
        	return null;
        }
		return deliveryInfo;
	}
	
	/**
	 * Ajoute au besoin l'extension de livraison au nom de la livraison
	 * @param deliveryName le nom de la livraison
	 * @return le nom avec l'extension de livraison
	 */
	private static String extendDeliveryName (final String deliveryName) {
    	String extentedName;
    	// Idempotent: "a" becomes "a" plus the extension, and a name that already ends with the
    	// extension is kept as it is.
    	if (deliveryName.endsWith (extension)) {
    		extentedName = deliveryName;
    	} else {
    		extentedName = deliveryName + extension;
    	}
    	return extentedName;
	}
	
	/**
	 * Retourne l'objet File correspondant à la livraison demandée
	 * Recrée le répertoire du dépôt s'il n'existe plus.
	 * @param deliveryName Le nom de la livraison disponible par le dépôt
	 * @return Le fichier de la livraison dans le répertoire du dépôt
	 */
	private File getFile (final String deliveryName) {
		// Recreates the folder if it was deleted while the repository was in use.
		if (this.repositoryFolder != null && !this.repositoryFolder.exists ()) {
			this.repositoryFolder.mkdirs ();
		}

    		// Ajoute l'extension de livraison au besoin s'il manque
    		final String extendedName = extendDeliveryName (deliveryName);
    		final File file = new File ( this.repositoryFolder, extendedName );
    		// With no configured folder, names are checked against the working directory.
    		final File base = this.repositoryFolder != null ? this.repositoryFolder : new File ( "" );
    		final Path basePath = base.toPath ().toAbsolutePath ().normalize ();
    		final Path filePath = file.toPath ().toAbsolutePath ().normalize ();
    		// Path.startsWith compares whole path elements. With a folder /data/repo, the name
    		// "../x" normalizes to /data/x and is rejected, and /data/repo2 does not count as
    		// inside /data/repo.
    		if ( !filePath.startsWith ( basePath ) || filePath.equals ( basePath ) ) {
    			throw new IllegalArgumentException ( deliveryName );
    		}
    		return file;
	}

	@Override
	public IDeliveryRepositoryInfo getInfos() {
		return this.fileRepositoryStore;
	}

	@Override
	public DeliveryInfo getDeliveryInfo(String deliveryName) throws Exception {
		// Every lookup resyncs that single file, so the answer reflects the disk at call time.
		return this.synch(deliveryName);	
	}

	/**
	 * This plugin keeps no cache files, so the folder is ignored.
	 */
	@Override
	public void setCacheFolder(File cacheFolder) {
		
	}
}
