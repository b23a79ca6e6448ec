/*
 * Maps client API keys to UI page URLs from a resource project, using a project found in the local
 * store or, failing that, the one described in the bundled asset XML. initUIHtmlEntryConf fills
 * the shared static map and the entry prefix, directory and project code; getClientApiUrl and
 * openUiFile then read that state, so they give useful results only after a successful init. The
 * asset XML, whose name depends on the stored config option, is parsed again for each need: the
 * project, the clientapi map, and the direct clientapiForUrl entries. isRexNodesFitClientApi
 * checks a candidate node list against the asset API map before it is adopted.
 */
package cn.uc.gamesdk.c.ui;

import android.os.Environment;

import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.core.GameContext;
import cn.uc.gamesdk.core.api.ClientApiNode;
import cn.uc.gamesdk.data.AccountHistoryStore;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProject;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.store.ChannelStore;
import cn.uc.gamesdk.util.IoUtil;
import cn.uc.gamesdk.util.JsonUtil;
import cn.uc.gamesdk.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 界面资源配置：解析资源项目配置, <br>
 * 建立clientapi到界面html地址的映射
 */
class UiRexConfig {

	/** TAG for Log */
	private static final String logTag = "UIRexCtrlConf";

	/**
	 * Base asset path of the project XML; getInitRexProjXmlPath appends "." plus the config option
	 * when that variant asset exists.
	 */
	private static final String DEFAULT_PROJ_XML_PATH = "ucgamesdk/config/init_rexproj.xml";

	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	private static final String FILE_PREFIX = "file://";

	private static final String TAG_PROJECT = "project";
	private static final String TAG_NODE = "node";
	private static final String TAG_CLIENT_API = "clientapi";
	private static final String TAG_CLIENT_API_FOR_URL = "clientapiForUrl";

	/** sdk文件路径根下第一层目录名称 */
	private static final String ROOT_DIR = "ucgamesdk";
	/** UI相关文件的存放目录名称，即在sdk根目录下 */
	private static final String UI_DIR = "ui";
	/**
	 * Directory name used only in node cache paths, kept apart from UI_DIR.
	 */
	private static final String UI_TEMP_DIR = "uitemp";

	private static final String EXT_HTM = ".htm";
	private static final String EXT_HTML = ".html";

	/** 保存HashMap对象的默认容量大小 */
	private static final int MAP_INITIAL_CAPACITY = 3;
	/**
	 * API key to full URL string, shared by all callers; filled by initUIHtmlEntryConf and
	 * initClientApiForUrl and read through getClientApiUrl.
	 */
	private static HashMap clientApiUrlMap = new HashMap(MAP_INITIAL_CAPACITY);
	/** 项目所有HTML入口地址的通用前缀 */
	private static String entryUrlPrefix = "";
	/**
	 * Filesystem directory of the current project's UI files; left empty when the UI is served
	 * from assets.
	 */
	private static String entryDir = "";
	/**
	 * Code of the project chosen by the last init, used by openUiFile to locate asset UI files.
	 */
	private static String projectCode = "";

	/**
	 * 获取指定的node的缓存目录路径
	 */
	public static String getNodeCachePath(RexNode node) {
		File externalStorageDirectory = Environment
				.getExternalStorageDirectory();
		// An empty cache directory name means the node has no cache, so null is returned before
		// any storage is chosen.
		if (StringUtil.isEmpty(node.getCacheDirName())) {
			return null;
		} else {
			// External storage is used when it exists and is writable, and that path also holds
			// the game id, for example <sd>/ucgamesdk/<gameId>/uitemp/<cacheDir>; otherwise the
			// app files dir is used without a game id.
			if (externalStorageDirectory != null && externalStorageDirectory.canWrite()) {
				return externalStorageDirectory.getAbsolutePath()
						+ File.separator + ROOT_DIR
						+ File.separator
						+ GameConfig.gameParamInfo.getGameId()
						+ File.separator
						+ UI_TEMP_DIR + File.separator
						+ node.getCacheDirName();
			} else {
				return GameContext.getContext().getFilesDir()
						.getAbsolutePath()
						+ File.separator + ROOT_DIR
						+ File.separator
						+ UI_TEMP_DIR + File.separator
						+ node.getCacheDirName();
			}
		}
	}

	/**
	 * 获取ClientAPI对应的界面地址
	 */

	public static synchronized String getClientApiUrl(String apiKey) {
		return (String) clientApiUrlMap.get(apiKey);
	}

	/**
	 * HTML入口文件名拼接成完整入口文件路径
	 */
	public static String buildEntryPath(String entryName, boolean isFromTemp) {
		return getUiRootDir(isFromTemp) + File.separator + entryName;
	}

	/**
	 * 获取UI文件所处的顶层目录（应用files目录下）
	 * @param isFromTemp 未使用
	 */
	public static String getUiRootDir(boolean isFromTemp) {
		return GameConfig.context.getFilesDir()
				.getAbsolutePath()
				+ File.separator + ROOT_DIR
				+ File.separator
				+ UI_DIR;
	}

	/**
	 * 初始化clientapi到界面html地址的映射，保存在静态变量中
	 */
	public static synchronized boolean initUIHtmlEntryConf() {
		// A project saved in the store for the current project code takes priority over the one
		// bundled in assets.
		RexProject project = AccountHistoryStore.getProjectStore().findProject(RexResourceManager.getProjectCode());
		ArrayList nodes;
		HashMap apiMap;
		if (project != null) {
			nodes = AccountHistoryStore.getNodeStore().findByProject(project);
			// Even for a stored project, the API to node mapping still comes from the asset XML;
			// only nodes and paths come from the store.
			apiMap = getAssetsClientApiNodeMap();
			entryDir = buildEntryPath(project.getCode(), project.isFromTemp());
			entryUrlPrefix = FILE_PREFIX + entryDir;
			projectCode = project.getCode();
		} else {
			RexProject assetsProject = getAssetsRexProj();
			if (assetsProject == null) {
				Logger.info(logTag, "initUIHtmlEntryConf",
						"\u8d44\u6e90\u6a21\u5757\uff0d\u521d\u59cb\u5316\u754c\u9762\u914d\u7f6e-\u5931\u8d25\uff0c\u521d\u59cb\u5316\u8d44\u6e90\u9879\u76ee\u4e3a\u7a7a");
				return false;
			}
			projectCode = assetsProject.getCode();
			nodes = assetsProject.getNodes();
			apiMap = assetsProject.getClientApis();
			// Asset pages use the WebView asset scheme; openUiFile detects this prefix to read
			// from assets instead of files.
			entryUrlPrefix = "file:///android_asset/" + getAssetsUiPath(assetsProject.getCode());
			entryDir = "";
		}

		//节点代码 -> 入口文件
		HashMap nodeEntryMap = new HashMap();
		// Builds node code to entry; if a node code appears twice, the later node's entry wins.
		if (nodes != null) {
			for (RexNode node : (ArrayList<RexNode>) nodes) {
				String entry = node.getEntry();
				nodeEntryMap.put(node.getCode(), entry);
			}
		}

		for (String apiKey : (Set<String>) apiMap.keySet()) {
			ClientApiNode apiNode = (ClientApiNode) apiMap.get(apiKey);
			String nodeCode = apiNode.getNodeCode();
			String entry = (String) nodeEntryMap.get(nodeCode);
			String entrySuffix = apiNode.getEntrySuffix();
			// APIs whose node is missing or has an empty entry get no URL here; they may still get
			// one from clientapiForUrl below.
			if (!StringUtil.isEmpty(entry)) {
				String lowerEntry = entry.toLowerCase();
				if (!lowerEntry.startsWith(HTTP_PREFIX) && !lowerEntry.startsWith(HTTPS_PREFIX)
						&& !lowerEntry.startsWith(FILE_PREFIX)) {
					//相对入口，拼接到项目目录下
					clientApiUrlMap.put(apiKey, entryUrlPrefix + File.separator + nodeCode + File.separator + entry + entrySuffix);
					continue;
				}
				clientApiUrlMap.put(apiKey, entry + entrySuffix);
			}
		}

		// Runs after the node-based mapping, so a clientapiForUrl entry with the same API name
		// replaces it.
		initClientApiForUrl();
		Logger.info(logTag, "initUIHtmlEntryConf",
				"\u8d44\u6e90\u6a21\u5757\uff0d\u521d\u59cb\u5316\u754c\u9762\u914d\u7f6e-api\u5230\u754c\u9762html\u7684\u6620\u5c04\uff1a"
						+ JsonUtil.toJson(clientApiUrlMap));
		return true;
	}

	/**
	 * 校验资源节点是否满足客户端api的映射要求
	 */
	public static boolean isRexNodesFitClientApi(ArrayList nodes) {
		HashMap apiMap = getAssetsClientApiNodeMap();
		Iterator iterator = apiMap.keySet().iterator();
		HashSet requiredCodes = new HashSet();
		while (iterator.hasNext()) {
			// Node codes that are themselves URLs need no resource node, so only plain codes are
			// required.
			String nodeCode = ((ClientApiNode) apiMap.get(iterator.next())).getNodeCode();
			if (!nodeCode.startsWith(FILE_PREFIX) && !nodeCode.startsWith(HTTPS_PREFIX)
					&& !nodeCode.startsWith(HTTP_PREFIX)) {
				requiredCodes.add(nodeCode);
			}
		}

		int size = nodes.size();
		HashSet nodeCodes = new HashSet(size);
		HashMap nodeMap = new HashMap(size);
		for (RexNode node : (ArrayList<RexNode>) nodes) {
			String code = node.getCode();
			// With duplicate codes in the list, nodeMap keeps the last node, and that is the one
			// whose entry is checked.
			nodeCodes.add(node.getCode());
			nodeMap.put(code, node);
		}

		// Every required code must be present; one missing code rejects the whole list.
		if (!nodeCodes.containsAll(requiredCodes)) {
			Logger.warn(logTag, "isRexNodesFitClientApi",
					"\u8d44\u6e90\u66f4\u65b0\uff0d\u5ba2\u6237\u7aefapi\u8d44\u6e90\u8282\u70b9\u6620\u5c04\u5173\u7cfb\u6821\u9a8c\uff0d\u5982\u679c\u8fdb\u884c\u66f4\u65b0\uff0c\u5c06\u5bfc\u81f4\u8282\u70b9\u7f3a\u5931");
			return false;
		}

		for (Object item : requiredCodes) {
			String code = (String) item;
			String entry = ((RexNode) nodeMap.get(code)).getEntry();
			if (entry == null) {
				Logger.warn(logTag, "isRexNodesFitClientApi",
						"\u8d44\u6e90\u66f4\u65b0\uff0d\u5ba2\u6237\u7aefapi\u8d44\u6e90\u8282\u70b9\u6620\u5c04\u5173\u7cfb\u6821\u9a8c\uff0d\u8282\u70b9\u4ee3\u7801\uff1d("
								+ code + ")\u5165\u53e3\u4e0d\u80fd\u4e3a\u7a7a");
				return false;
			}
			if (!(entry.startsWith(HTTP_PREFIX) || entry.startsWith(HTTPS_PREFIX) || entry.endsWith(EXT_HTML)
					|| entry.endsWith(EXT_HTM))) {
				Logger.warn(logTag, "isRexNodesFitClientApi",
						"\u8d44\u6e90\u66f4\u65b0\uff0d\u5ba2\u6237\u7aefapi\u8d44\u6e90\u8282\u70b9\u6620\u5c04\u5173\u7cfb\u6821\u9a8c\uff0d\u8282\u70b9\u4ee3\u7801\uff1d("
								+ code + ")\u5165\u53e3\u6587\u4ef6\u5fc5\u987b\u4ee5html\uff0chtm\u7ed3\u5c3e");
				return false;
			}
		}
		return true;
	}

	/**
	 * 解析assets中的资源项目配置文件
	 */
	public static RexProject getAssetsRexProj() {
		HashMap apiMap = new HashMap();
		ArrayList nodes = new ArrayList();
		InputStream stream = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser parser = factory.newPullParser();
			stream = GameContext.openAsset(getInitRexProjXmlPath());
			parser.setInput(stream, null);
			RexProject project = new RexProject();
			while (true) {
				int next = parser.next();
				// Only START_TAG events for the three known tags are read; all other events and
				// tags are skipped.
				if (next == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (next == XmlPullParser.START_TAG && TAG_PROJECT.equals(parser.getName())) {
					// Attributes are read by position, not by name: code is at index 0, build time at
					// index 1 and name at index 2. Reordering them in the XML breaks this.
					project.setCode(parser.getAttributeValue(0));
					project.setBuildTime(parser.getAttributeValue(1));
					project.setName(parser.getAttributeValue(2));
				}
				if (next == XmlPullParser.START_TAG && TAG_NODE.equals(parser.getName())) {
					RexNode node = new RexNode();
					// Node attributes are likewise positional: code, name, entry.
					node.setCode(parser.getAttributeValue(0));
					node.setName(parser.getAttributeValue(1));
					node.setEntry(parser.getAttributeValue(2));
					nodes.add(node);
				}
				if (next == XmlPullParser.START_TAG && TAG_CLIENT_API.equals(parser.getName())) {
					// clientapi attributes are positional: API name, node code, entry suffix; a
					// repeated API name overwrites the earlier entry.
					String apiName = parser.getAttributeValue(0);
					ClientApiNode apiNode = new ClientApiNode();
					apiNode.setApiName(apiName);
					apiNode.setNodeCode(parser.getAttributeValue(1));
					apiNode.setEntrySuffix(parser.getAttributeValue(2));
					apiMap.put(apiName, apiNode);
				}
			}
			project.setNodes(nodes);
			project.setClientApis(apiMap);
			return project;
		} catch (XmlPullParserException e) {
			Logger.errorWithCause(logTag, "getAssetsRexProj", "resource manager error",
					"\u89e3\u6790xml\u6587\u4ef6\u9519\u8bef", e);
			// Any parse or read failure yields null, which initUIHtmlEntryConf treats as having no
			// project to load.
			return null;
		} catch (IOException e) {
			Logger.errorWithCause(logTag, "getAssetsRexProj", "resource manager error",
					"\u89e3\u6790xml\u6587\u4ef6\u9519\u8bef", e);
			return null;
		} finally {
			IoUtil.closeQuietly(stream);
		}
	}

	/**
	 * 设置资源配置选项，选项变化时重置资源
	 */
	public static void setRexConfigOption(String option) {
		// An unknown option is replaced by "beta" in debug mode and by "" otherwise, so only the
		// four accepted values are ever stored.
		if (!isValidOption(option)) {
			if (GameConfig.debugMode) {
				option = "beta";
			} else {
				option = "";
			}
		}
		// Resources are reset only when the effective option changes, and only when a context
		// exists; the reset runs while the old option is still stored.
		if (!StringUtil.isEqual(ChannelStore.getRexOption(), option)) {
			Logger.warn(logTag, "setRexConfigOption",
					"\u8d44\u6e90\u914d\u7f6e\u9009\u9879\u6539\u53d8\uff0c\u5bf9\u8d44\u6e90\u8fdb\u884c\u91cd\u7f6e\u3002(\u65b0option="
							+ option + ")vs(\u65e7option=" + ChannelStore.getRexOption() + ")");
			if (GameConfig.context != null) {
				RexResourceManager.reset(false);
			}
		}
		ChannelStore.setRexOption(option);
	}

	/**
	 * 打开当前项目下的UI文件
	 */
	public static InputStream openUiFile(String fileName) {
		try {
			// Chooses assets or the filesystem by the prefix set in the last init; before any init
			// the prefix is empty and the file branch opens "/" + fileName.
			if (entryUrlPrefix.startsWith("file:///android_asset")) {
				return GameContext.openAsset(getAssetsUiPath(projectCode) + File.separator + fileName);
			}
			File file = new File(entryDir + File.separator + fileName);
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Both failure cases print the stack trace and fall through, so callers get null instead
		// of an exception.
		return null;
	}

	/**
	 * 解析assets配置文件中的clientapi节点
	 */
	public static HashMap getAssetsClientApiNodeMap() {
		InputStream stream = null;
		HashMap apiMap = new HashMap();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser parser = factory.newPullParser();
			stream = GameContext.openAsset(getInitRexProjXmlPath());
			parser.setInput(stream, null);
			while (true) {
				int next = parser.next();
				if (next == XmlPullParser.END_DOCUMENT) {
					// The map is returned at document end; on a parse or read error, the entries
					// read so far are returned instead of an empty result.
					return apiMap;
				}
				if (next == XmlPullParser.START_TAG && TAG_CLIENT_API.equals(parser.getName())) {
					String apiName = parser.getAttributeValue(0);
					ClientApiNode apiNode = new ClientApiNode();
					apiNode.setApiName(apiName);
					apiNode.setNodeCode(parser.getAttributeValue(1));
					apiNode.setEntrySuffix(parser.getAttributeValue(2));
					apiMap.put(apiName, apiNode);
				}
			}
		} catch (XmlPullParserException e) {
			Logger.errorWithCause(logTag, "getAssetsClientApiNodeMap", "resource manager error",
					"\u89e3\u6790xml\u6587\u4ef6\u9519\u8bef", e);
			return apiMap;
		} catch (IOException e) {
			Logger.errorWithCause(logTag, "getAssetsClientApiNodeMap", "resource manager error",
					"\u89e3\u6790xml\u6587\u4ef6\u9519\u8bef", e);
			return apiMap;
		} finally {
			IoUtil.closeQuietly(stream);
		}
	}

	/**
	 * assets中指定项目的UI目录
	 */
	public static String getAssetsUiPath(String code) {
		// Example: code "P1" gives "ucgamesdk/ui/P1", the same relative layout used under the
		// files dir.
		return ROOT_DIR + File.separator + UI_DIR + File.separator + code;
	}

	/**
	 * 读取clientapiForUrl节点，直接映射到地址
	 */
	private static void initClientApiForUrl() {
		InputStream stream = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser parser = factory.newPullParser();
			stream = GameContext.openAsset(getInitRexProjXmlPath());
			parser.setInput(stream, null);
			while (true) {
				int next = parser.next();
				if (next == XmlPullParser.END_DOCUMENT) {
					return;
				}
				if (next == XmlPullParser.START_TAG && TAG_CLIENT_API_FOR_URL.equals(parser.getName())) {
					// Attribute 0 is the API name and attribute 1 the complete URL, which is
					// stored with no prefix or suffix added.
					String apiName = parser.getAttributeValue(0);
					String url = parser.getAttributeValue(1);
					clientApiUrlMap.put(apiName, url);
				}
			}
		} catch (XmlPullParserException e) {
			// Errors leave any URLs added before the failure in the shared map.
			Logger.errorWithCause(logTag, "initClientApiForUrl", "resource manager error",
					"\u89e3\u6790xml\u6587\u4ef6\u9519\u8bef", e);
			return;
		} catch (IOException e) {
			Logger.errorWithCause(logTag, "initClientApiForUrl", "resource manager error",
					"\u89e3\u6790xml\u6587\u4ef6\u9519\u8bef", e);
			return;
		} finally {
			IoUtil.closeQuietly(stream);
		}
	}

	/**
	 * 按配置选项取资源配置文件的asset路径，文件不存在时用默认路径
	 */
	private static String getInitRexProjXmlPath() {
		String path = DEFAULT_PROJ_XML_PATH;
		// Example: option "beta" tries "ucgamesdk/config/init_rexproj.xml.beta"; if opening it
		// throws IOException, the base file is used. The stream is opened only to test that the
		// asset exists and is closed at once.
		if (!StringUtil.isEmpty(ChannelStore.getRexOption())) {
			path = DEFAULT_PROJ_XML_PATH + "." + ChannelStore.getRexOption();
			InputStream stream = null;
			try {
				stream = GameContext.openAsset(path);
			} catch (IOException e) {
				Logger.warn(logTag, "getInitRexProjXmlPath",
						"\u8bfb\u53d6\u8d44\u6e90\u914d\u7f6e\u6587\u4ef6\u5931\u8d25\uff0casset path=" + path);
				path = DEFAULT_PROJ_XML_PATH;
			} finally {
				IoUtil.closeQuietly(stream);
			}
		}
		Logger.info(logTag, "getInitRexProjXmlPath",
				"\u52a0\u8f7d\u8d44\u6e90\u914d\u7f6e\u6587\u4ef6\uff0casset path=" + path);
		return path;
	}

	/**
	 * Only "", "beta", "test" and "dev" are accepted.
	 */
	private static boolean isValidOption(String option) {
		return StringUtil.isEqual(option, "") || "beta".equals(option) || "test".equals(option) || "dev".equals(option);
	}

}
