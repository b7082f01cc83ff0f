/*
 * Checks a remote server for updates and installs them into the working directory, with file
 * locations and server addresses taken from install4j compiler variables. invoke first checks for
 * a major update and, if one exists, launches a separate updater application. It then applies any
 * silent update already downloaded, fetches the remote descriptor for a sport, starts a background
 * download when the remote version is newer, waits for it and applies it. The static downloader
 * field links these steps: fetching sets it, and invoke clears it once the download thread ends.
 */
package com.wellarel.commons.updater;

import com.wellarel.commons.proxy.ProxyTest;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Updater
{
  /**
   * System property whose mere presence switches URLPicker to the test server and is forwarded to
   * launched applications as -Dtester=true.
   */
  public static final String TESTER = "tester";

  private Logger logger = FastLogger.getLogger();

  /**
   * Resolved at class load; on failure getCompilerVariable yields "", so derived constants keep
   * only their fixed parts, for example FILENAME_JAR becomes ".jar".
   */
  public static final String HTTP_SERVER = getCompilerVariable("updateServer");
  public static final String DEV_HTTP_SERVER = getCompilerVariable("testUpdateServer");

  public static final String APP_CONFIG_XML = "appConfig.xml";

  public static final String PRODUCT_NAME = getCompilerVariable("sys.shortName");
  
  public static final String FILENAME_JAR = PRODUCT_NAME + ".jar";
  public static final String FILENAME_ARCHIVE = PRODUCT_NAME + ".zip";

  public static final String FILENAME_MD5 = PRODUCT_NAME + ".md5";

  public static final String SILENT_UPDATE_PATH = String.format("silentUpdates/%s/9/", PRODUCT_NAME);
  public static final String SILENT_UPDATE_XML = PRODUCT_NAME + "Update.xml";
  /**
   * Folder under the install directory that receives downloads and that updateReady inspects for
   * the archive, descriptor and hash.
   */
  public static final String LOCAL_DOWNLOAD_FOLDER = "SilentUpdate";

  public static final String MAJOR_UPDATE_PATH = getCompilerVariable("updatePath") + "/updates.xml";
  public static final String MAJOR_UPDATE_APP_ID = "UpdateChecker";
  public static final String SILENT_UPDATE_APP_ID = "SilentUpdater";
  public static final long WAITING_TIME = 120000;

  /**
   * Relative to the install folder; apply passes it to FileUtil.unpack as the backup target.
   */
  private static final String BACKUP_FOLDER = LOCAL_DOWNLOAD_FOLDER + "/backup";

  /**
   * Non-null from the start of a download until invoke clears it, so fetchSilentUpdate hands back
   * the running download instead of starting a second one.
   */
  private static HttpDownloader downloader = null;

  /**
   * Null when the handler constructor throws IOException; calls on it in invoke then throw and are
   * only logged.
   */
  private final SilentUpdateHandler silentUpdateHandler;

  public static void main(String[] args) throws IOException
  {
    ProxyTest.TestServerConnection();

    Updater updater = new Updater();
    updater.invoke(args);
  }

  /**
   * Catches every exception so static field initialisation cannot fail here.
   */
  private static String getCompilerVariable(String name)
  {
    try
    {
      return Variables.getCompilerVariable(name);
    }
    catch (Exception e)
    {
      FastLogger.logStackTrace(e);
    }

    return "";
  }

  public Updater()
  {
    this.silentUpdateHandler = createSilentUpdateHandler();
  }

  public static synchronized HttpDownloader getDownloader()
  {
    return downloader;
  }

  public static synchronized void setDownloader(HttpDownloader downloader)
  {
    Updater.downloader = downloader;
  }

  /**
   * Order matters: an archive left from an earlier run is applied before a new fetch, which could
   * otherwise overwrite it in the download folder.
   */
  public void invoke(String[] args)
  {
    boolean updateAvailable;
    try
    {
      checkHardUpdate(null);
      silentUpdateHandler.applyIfAvailable();

      Arguments arguments = new Arguments(args);

      updateAvailable = false;
      // Same monitor as the static synchronized accessors, so the check-then-set of downloader
      // inside fetchSilentUpdate cannot interleave with them.
      synchronized (this.getClass())
      {
        updateAvailable = silentUpdateHandler.fetchSilentUpdate(arguments.getArg("sport")) != null;
      }

      if (updateAvailable)
      {
        // Polls once a second for as long as the download thread runs.
        while (getDownloader() != null && getDownloader().isAlive())
          Thread.sleep(1000);
        // Clearing allows a later fetchSilentUpdate to start a new download.
        setDownloader(null);
        silentUpdateHandler.applyIfAvailable();
      }

      logger.fine("Updater is done. Will wait for application to close.");
    }
    catch (Exception e)
    {
      FastLogger.logStackTrace(e);
    }
  }

  /**
   * Only the presence of updates.xml is tested: HTTP 200 launches the update checker, any other
   * status does nothing, and errors are logged as warnings. The true argument makes the launch
   * blocking.
   */
  public void checkHardUpdate(ApplicationLauncher.Callback callback)
  {
    try
    {
      HttpURLConnection conn = (HttpURLConnection)getMajorUpdateURL().openConnection();
      // Connect timeout only; reading the response code uses the default read timeout.
      conn.setConnectTimeout(4000);      
      if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) //If the file exists
        ApplicationLauncher.launchApplication(MAJOR_UPDATE_APP_ID, buildParamsForLauncher(), true, callback);

    }
    catch (Exception e)
    {
      logger.log(Level.WARNING, "Hard update check failed", e);
    }
  }

  /**
   * Unlike invoke, this does not unpack in this process; it hands a ready update to the separate
   * silent updater application.
   */
  public void applySilentUpdateIfAvailable(ApplicationLauncher.Callback callback)
  {
    try
    {
      if (silentUpdateHandler.updateReady())
      {
        ApplicationLauncher.launchApplication(SILENT_UPDATE_APP_ID, buildParamsForLauncher(), true, callback);
      }
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, "Silent update check failed", e);
    }
  }

  /**
   * The returned downloader is discarded and a bad URL is only logged.
   */
  public void fetchSilentUpdate(String sport)
  {
    try
    {
      silentUpdateHandler.fetchSilentUpdate(sport);
    }
    catch (MalformedURLException e)
    {
      logger.log(Level.WARNING, "Silent update download failed", e);
    }
  }

  /**
   * Forwards the two properties as fixed "=true" flags, whatever their values; returns an empty
   * array when neither is set.
   */
  public static String[] buildParamsForLauncher()
  {
    List<String> params = new LinkedList<String>();
    if (System.getProperty(TESTER) != null)
      params.add("-Dtester=true");
    if(System.getProperty("java.net.preferIPv4Stack") != null)
      params.add("-Djava.net.preferIPv4Stack=true");
    return params.toArray(new String[params.size()]);
  }

  /**
   * Yields base + updatePath + "/updates.xml", the base depending on the tester property.
   */
  private URL getMajorUpdateURL() throws MalformedURLException
  {
    String baseURL = new URLPicker().getBaseURL();
    return new URL(baseURL + MAJOR_UPDATE_PATH);
  }

  /**
   * Any failure, such as a missing file, becomes "0", which Version parses to 0 and so never
   * counts as newer than a real release.
   */
  private String getVersionNumberFromLocal(String strPath)
  {
    try
    {
      return getVersionNumberFromStream(new FileInputStream(strPath));
    }
    catch (Exception ex)
    {
      return "0";
    }
  }

  /**
   * Returns the version attribute of the last File element anywhere in the document; "0" when
   * there is none or parsing fails. A missing attribute gives "", which Version reads as 0.
   */
  public String getVersionNumberFromStream(InputStream in)
  {
    String strVersion = "0";

    try
    {
      logger.fine("In getVersionNumberFromStream");

      //Get the DOM Builder Factory
      DocumentBuilderFactory factory =
              DocumentBuilderFactory.newInstance();

      //Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      //Get the DOM Builder
      DocumentBuilder builder = factory.newDocumentBuilder();

      //Load and Parse the XML document
      //document contains the complete XML as a Tree.
      Document doc =
              builder.parse(in);

      NodeList nodes = doc.getElementsByTagName("File");

      // iterate the File
      for (int i = 0; i < nodes.getLength(); i++)
      {
        Element element = (Element)nodes.item(i);
        // Each match overwrites the previous one, so with versions 2.1 then 2.3 the result is
        // "2.3".
        strVersion = element.getAttribute("version");
      }

    }
    catch (Exception e)
    {
      FastLogger.logStackTrace(e);
    }
    logger.fine("Got version number : " + strVersion);
    return strVersion;
  }

  /**
   * Network failures give "0", so fetchSilentUpdate treats the remote as not newer and skips the
   * download.
   */
  public String getVersionNumberFromRemote(String strUrl)
  {
    try
    {
      URL fileUrl = new URL(strUrl);
      return getVersionNumberFromStream(fileUrl.openStream());
    }
    catch (Exception e)
    {
      return "0";
    }
  }

  public SilentUpdateHandler createSilentUpdateHandler()
  {
    try
    {
      return new SilentUpdateHandler();
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public class SilentUpdateHandler
  {
    private String localInstallFolder;
    private String tempUpdateFolder;

    private Version localVersion;

    public SilentUpdateHandler() throws IOException
    {
      // The install folder is the current working directory; the trailing separator lets later
      // code build paths by plain concatenation.
      File currentDir = new File(".");
      localInstallFolder = currentDir.getCanonicalPath();
      if (!localInstallFolder.endsWith(File.separator))
        localInstallFolder += File.separator;
      tempUpdateFolder = localInstallFolder + LOCAL_DOWNLOAD_FOLDER + File.separator;
      logger.fine("Local Update Folder Name: " + tempUpdateFolder);
      // A null release from the config gives Version 1.0.0.
      localVersion = new Version(getCfg().getCurrentRelease());
      logger.fine("Local version number is: " + localVersion);
      // Ensures the download folder exists before any downloader writes into it.
      File f = new File(tempUpdateFolder);
      if (!f.exists())
      {
        f.mkdirs();
      }
    }

    public String getLocalInstallFolder()
    {
      return localInstallFolder;
    }

    public AppConfig getCfg()
    {
      return new AppConfig(localInstallFolder + APP_CONFIG_XML);
    }

    public String getTempUpdateFolder()
    {
      return tempUpdateFolder;
    }

    public Version getLocalVersion()
    {
      return localVersion;
    }

    public SilentUpdateHandler applyIfAvailable() throws IOException
    {
      if (updateReady())
        apply();
      return this;
    }

    /**
     * True only when the archive, descriptor and hash all exist, the descriptor's version is
     * strictly newer than localVersion, and the archive matches its MD5. For local 9.2.1 and a
     * descriptor of 9.2.0 it returns false and leaves the files.
     */
    public boolean updateReady() throws IOException
    {
      File updateArchive = new File(tempUpdateFolder + FILENAME_ARCHIVE);
      boolean archiveExists = updateArchive.exists();
      File updateDescriptor = new File(tempUpdateFolder + SILENT_UPDATE_XML);
      boolean descriptorExists = updateDescriptor.exists();
      File updateHash = new File(tempUpdateFolder + FILENAME_MD5);
      boolean hashExists = updateHash.exists();
      if (archiveExists & descriptorExists & hashExists)
      {
        Version tempVersion = new Version(getVersionNumberFromLocal(tempUpdateFolder + SILENT_UPDATE_XML));
        if (tempVersion.isGreaterThan(localVersion))
        {
          logger.fine("Version in temp is newer. Now check MD5.");
          if (HttpDownloader.ValidateMD5(tempUpdateFolder + FILENAME_ARCHIVE, tempUpdateFolder + FILENAME_MD5))
          {
            logger.fine("New version available in temp directory to overwrite. MD5 check passed.");
            return true;
          }
          else
          {
            logger.warning("MD5 Check failed.");
            try
            {
              // Only a failed MD5 check deletes the files, so a bad download is not checked again;
              // the && chain stops at the first failed delete, leaving the remaining files.
              if (updateArchive.delete() && updateDescriptor.delete() && updateHash.delete())
                ;
              else
                throw new Exception("Delete failed");
            }
            catch (Exception e)
            {
              logger.warning("Could not delete files after failed MD5 check.");
            }
          }
        }
      }

      return false;
    }

    private void apply()
    {
      String updateDescriptor = tempUpdateFolder + SILENT_UPDATE_XML;
      // Read before unpacking because the descriptor is deleted afterwards.
      Version updateVersion = new Version(getVersionNumberFromLocal(updateDescriptor));
      if (FileUtil.unpack(tempUpdateFolder + FILENAME_ARCHIVE, localInstallFolder, localInstallFolder + BACKUP_FOLDER, logger))
      {
        // Removing the descriptor is what makes updateReady return false next time, since the
        // archive and hash stay in place.
        if (!new File(updateDescriptor).delete())
          logger.warning("Unable to clean up local update descriptor after applying update");
        AppConfig cfg = getCfg();
        cfg.setCurrentRelease(updateVersion.toString());
        // Persisting the release makes the next constructor load the new version as localVersion.
        cfg.save();
        localVersion = updateVersion;
        logger.fine("Update complete");
      }
      else
      {
        // On failure the localised message receives the version as its first argument;
        // localVersion and the config stay unchanged.
        JOptionPane.showMessageDialog(null,
                MessageFormat.format(UpdaterStrings.getString("errors.prevented.automatic.installation"),
                        updateVersion.toString()));
      }
    }

    /**
     * Builds base + "/" + SILENT_UPDATE_PATH + sport + "/" and passes it as the default to
     * AppConfig.getUpdateServer, then compares the remote descriptor's version with the local one.
     * A version that is equal or older returns null; a newer one starts a download thread.
     */
    public HttpDownloader fetchSilentUpdate(String sport) throws MalformedURLException
    {
      if (getDownloader() != null)
      {
        return getDownloader();
      }

      Version currentVersion = getLocalVersion();
      String updatePath = getCfg().getUpdateServer(String.format("%s%s/",getSilentUpdateFolderUrl(),sport));
      String strUrl = updatePath + SILENT_UPDATE_XML;
      logger.fine("Remote Address : " + strUrl);
      Version remoteVersion = new Version(getVersionNumberFromRemote(strUrl));
      logger.fine("Remote Version : " + remoteVersion + " Local Version : " + currentVersion);

      if (remoteVersion.isGreaterThan(currentVersion))
      {
        ArrayList<String> urls = new ArrayList<String>();
        // The same three files that updateReady later requires in the download folder.
        urls.add(updatePath + SILENT_UPDATE_XML);
        urls.add(updatePath + FILENAME_MD5);
        urls.add(updatePath + FILENAME_ARCHIVE);
        HttpDownloader downloader = new HttpDownloader(urls, getTempUpdateFolder());
        // Registered before start so that other callers see the download at once.
        setDownloader(downloader);
        downloader.start();
        logger.fine("Thread HttpDownloader Started.");

        return downloader;
      }

      return null;
    }

    private String getSilentUpdateFolderUrl() throws MalformedURLException
    {
      String baseURL = new URLPicker().getBaseURL();
      return baseURL + "/" + SILENT_UPDATE_PATH;
    }

  }

  /**
   * Chooses the test or production base URL from the tester property, read once at construction.
   */
  private static class URLPicker
  {
    private boolean isDevelopment;
    public URLPicker()
    {
      isDevelopment = System.getProperty(Updater.TESTER) != null;
    }

    public String getBaseURL() throws MalformedURLException
    {
      return isDevelopment ? DEV_HTTP_SERVER : HTTP_SERVER;
    }
  }
}
