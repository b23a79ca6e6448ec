/*
 * Keeps the SDK's local web UI resources present and current. On start, it either checks the
 * active project (bundled build time, file times, folder size, pending update) or, when none
 * exists, copies the bundled asset project in the background and falls back to a server download.
 * Project, node, file and history records sit in stores from AccountHistoryStore, while build
 * time, last update time and project size sit in ChannelStore. checkInitialized is the entry
 * point: it resets the downloader's shared flag and listener, notifies resultCallback, and
 * registers an interval listener so later server responses can trigger checkDownload. Download and
 * unzip work is delegated to UiRexDownloader and UiRexUpdater.
 */
package cn.uc.gamesdk.c.ui;

import android.content.Intent;

import cn.uc.gamesdk.core.GameConfig;
import cn.uc.gamesdk.core.GameContext;
import cn.uc.gamesdk.base.InputHandler;
import cn.uc.gamesdk.core.ResultCallback;
import cn.uc.gamesdk.data.AccountHistoryStore;
import cn.uc.gamesdk.data.rex.RexFileStore;
import cn.uc.gamesdk.data.rex.RexHistoryStore;
import cn.uc.gamesdk.data.rex.RexNodeStore;
import cn.uc.gamesdk.data.rex.RexProjectStore;
import cn.uc.gamesdk.log.Logger;
import cn.uc.gamesdk.model.rex.RexFile;
import cn.uc.gamesdk.model.rex.RexNode;
import cn.uc.gamesdk.model.rex.RexProject;
import cn.uc.gamesdk.net.HttpResponse2;
import cn.uc.gamesdk.net.UpdateIntervalListener;
import cn.uc.gamesdk.store.ChannelStore;
import cn.uc.gamesdk.util.FileUtil;
import cn.uc.gamesdk.util.IoUtil;
import cn.uc.gamesdk.util.ItemCallback;
import cn.uc.gamesdk.util.StringUtil;
import cn.uc.gamesdk.view.SdkWebActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * UI资源更新流程，执行初始化任务
 */
public class UiRexController {

	public static final String LOG_TAG = "UIRexCtrl";

	public final static String ENV_DEV = "dev";
	public final static String ENV_TEST = "test";
	public final static String ENV_BETA = "beta";

	public final static String EMPTY_VALUE = "";

	/**
	 * Overwritten by applyDebugConfig when the debug JSON carries initRexConfigOption.
	 */
	public static String initConfigOption = EMPTY_VALUE;

	public static final int RETRY_LIMIT = 4;

	/**
	 * 检查初始化完成后通知的回调
	 */
	public static ResultCallback resultCallback = null;

	public static int initState = -1;

	public final static String UI_URL_KEY = "ui_url_key";

	/**
	 * 是否启用初始化,默认为true
	 */
	public static boolean initEnabled = true;

	/**
	 * 是否启用更新,默认为true
	 */
	public static boolean updateEnabled = true;

	/**
	 * Multiplied by the interval in hours in shouldCheckUpdate; because this is long, the product
	 * is computed in long, so 24 hours gives 86,400,000 ms without int overflow.
	 */
	private static final long ONE_HOUR_MILLIS = 3600 * 1000L;

	/**
	 * Runs the first-time setup that checkInitialized starts when no active project exists: copy
	 * or download, then register the interval listener.
	 */
	private static final InputHandler checkCallback = new InputHandler() {

		public final void process(Boolean sdcardAvailable) {
			// The interval listener is registered only after this returns, so checks triggered by
			// it start from the copied or downloaded project.
			initializeFromServer(sdcardAvailable);
			// 资源初始化逻辑结束
			if (GameConfig.debugMode) {
				GameContext.showTip("调试模式提示：资源初始化执行完毕");
			}
			
			// 调度一次频率检测请求
			scheduleUpdateCheck(sdcardAvailable);
		}

		@Override
		public final void handle(Object result) {
			// A non-Boolean argument fails this cast, and a null one fails on unboxing when
			// process passes it to initializeFromServer.
			final Boolean sdcardAvailable = (Boolean) result;
			process(sdcardAvailable);
		}
	};

	/**
	 * Tries the bundled copy first; only if that fails are the folder and records wiped and a full
	 * package downloaded with no base project, then unzipped. A failed download ends the method
	 * after the earlier log, with the storage root already deleted.
	 */
	static void initializeFromServer(boolean sdcardAvailable) {
		Logger.info(LOG_TAG, "checkInitialized", "检查初始化－未初始化,执行初始化");
		if (!initializeHtml(sdcardAvailable)) {
			Logger.info(LOG_TAG, "checkInitialized", "检查初始化－执行初始化失败，请求服务器实时执行下载更新");
			// Removes the half-copied folder and any records so the download starts from an empty
			// root.
			clearRexData(sdcardAvailable);
			// 实时下载资源
			if (UiRexDownloader.download(sdcardAvailable, null)) {
				Logger.info(LOG_TAG, "checkInitialized", "检查初始化－执行初始化失败，请求服务器实时执行下载成功");
				boolean updateSuccess = UiRexUpdater.unzipAndUpdate(sdcardAvailable);
				if (updateSuccess) {
					Logger.info(LOG_TAG, "checkInitialized", "检查初始化－执行初始化失败，请求服务器实时执行更新成功");
				} else {
					Logger.error(LOG_TAG, "checkInitialized", "resource manager error",
							"检查初始化－没有资源项目，请求下载也失败，你这是坑爹啊～～");
				}
			}
		}
	}

	/**
	 * 按更新频率检查，满足条件时在后台线程下载
	 */
	public static void checkDownload(final int maxUpdateInterval, final boolean sdcardAvailable) {
		// With updateEnabled false the whole method does nothing, not even the log line.
		if (updateEnabled) {
			Logger.info(LOG_TAG, "checkDownload", "检查下载－开始执行");
			if (shouldCheckUpdate(maxUpdateInterval)) {

				Logger.info(LOG_TAG, "checkDownload", "更新频率满足下载条件");

				// 开启下载
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 指定sd卡是否可用
						RexProjectStore projectStore = AccountHistoryStore.getProjectStore();
						// Runs on the new thread, so the caller, which can be the interval
						// listener, does not wait for the network work.
						RexProject activeProject = projectStore.findActive(sdcardAvailable);

						if (activeProject == null) {
							Logger.error(LOG_TAG, "checkDownload", "SDK INNER API call error",
									"当前不存在有效项目资源，资源模块代码逻辑有问题，请开发review排查");
						} else {
							boolean success = UiRexDownloader.downloadWithInterval(sdcardAvailable, activeProject,
									maxUpdateInterval);
							if (success) {
								Logger.info(LOG_TAG, "checkDownload", "检查下载－下载成功, 检查对应的有效资源项目："
										+ (activeProject != null ? activeProject.getProjName() : EMPTY_VALUE));
							}
						}
					}
				}).start();
			} else {
				Logger.info(LOG_TAG, "checkDownload", "检查下载－更新频率未满足下载更新条件");
			}
		}
	}

	private static boolean shouldCheckUpdate(int maxUpdateInterval) {
		long lastUpdateTime = ChannelStore.getLastUpdateTime();
		long curSysTime = System.currentTimeMillis();
		Logger.info(LOG_TAG, "checkDownload",
				"检查下载－上次更新时间：" + lastUpdateTime + ",当前更新频率：" + maxUpdateInterval
						+ "(小时), 当前系统时间：" + curSysTime);
		// True when the clock reads earlier than the recorded time (negative gap) or the gap
		// exceeds the interval. With interval 24 and a last update 25 h ago, 90,000,000 >
		// 86,400,000 gives true; with interval 0 any positive gap gives true, while a gap of
		// exactly 0 gives false.
		return curSysTime - lastUpdateTime < 0
				|| curSysTime - lastUpdateTime > maxUpdateInterval
						* UiRexController.ONE_HOUR_MILLIS;
	}

	/**
	 * 启动前台页面执行下载与更新
	 * 
	 * @param refType
	 */
	public static void startFrontDownload(int refType) {
		Logger.debug(LOG_TAG, "frontDownloadAndUnzip", "前台下载与更新");
		Intent intent = new Intent(GameConfig.context, SdkWebActivity.class);
		// Both extras are fixed at 1; what they select is decided by SdkWebActivity.
		intent.putExtra("activity_work_type", 1);
		intent.putExtra("rex_action", 1);
		// NEW_TASK lets the launch work from a non-Activity context; SINGLE_TOP with CLEAR_TOP
		// reuses a running SdkWebActivity instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		GameConfig.context.startActivity(intent);
	}

	/**
	 * Registers a listener that HttpResponse2 calls with an interval in hours. It calls
	 * checkDownload only when no download is running and no downloaded project awaits applying, so
	 * one response cannot start a second download over a pending one.
	 */
	static void scheduleUpdateCheck(final boolean sdcardAvailable) {
		// 注册调度回调
		HttpResponse2.setIntervalListener(new UpdateIntervalListener() {
			@Override
			public final void onInterval(int maxUpdateInterval) {
				// 正在下载或已有待更新项目时不做处理
				if (UiRexDownloader.downloading || hasResourceProject(sdcardAvailable)) {
					Logger.info(LOG_TAG, "handle", "更新频率监听－资源已在下载或者已有更新，对此更新频率不做任何操作");
				} else {
					checkDownload(maxUpdateInterval, sdcardAvailable);
				}
			}
		});
	}

	/**
	 * Looks for a project in the pending state, the one checkInitialized later hands to
	 * UiRexUpdater.update; the flag argument plays no part in the lookup.
	 */
	public static boolean hasResourceProject(final boolean sdcardAvailable) {
		RexProjectStore projectStore = new RexProjectStore();
		RexProject updateProject = projectStore.findPending();
		return updateProject != null;
	}

	/**
	 * 比较资源项目文件夹大小，首次调用时只记录大小
	 * 
	 * @param localProject
	 */
	private static boolean checkIntegrityBySize(RexProject localProject) {
		// Measured under the path built with false, the same path initializeHtml measures when it
		// stores the size, so both sides of the comparison use one folder.
		String uiBasePath = UiRexConfig.buildEntryPath(localProject.getCode(), false);
		long projFileSize = FileUtil.getDirSize(uiBasePath);
		// The first check only records a baseline and passes.
		if (!ChannelStore.hasProjectSize()) { // 首次记录文件夹大小
			ChannelStore.setProjectSize(projFileSize);
			return true;
		} else {
			long localProjSize = ChannelStore.getProjectSize();
			Logger.info(LOG_TAG, "rexProjIntegrityCheckByFileSize", "资源完整性校验，资源项目文件夹大小比较: old="
					+ localProjSize + ", new =" + projFileSize);
			// A stored size of 0 also passes. Example: stored 5,000 bytes, now 4,800, gives false,
			// and checkInitialized then resets the resources.
			if (projFileSize != localProjSize && localProjSize != 0L) {
				Logger.info(LOG_TAG, "rexProjIntegrityCheckByFileSize", "资源完整性校验，资源项目文件夹大小不一致: old="
						+ localProjSize + ", new =" + projFileSize);
				Logger.error(LOG_TAG, "rexProjIntegrityCheckByFileSize", "resource manager error",
						"资源完整性校验，资源项目文件夹大小不一致: old=" + localProjSize + ", new ="
								+ projFileSize);
				return false;
			}
		}

		return true;
	}

	/**
	 * 按文件修改时间校验资源完整性，不一致时只记录日志
	 */
	private static boolean checkIntegrity(RexProject localProject) {

		// Gathers every file record of every node of the project, then compares each recorded
		// modification time with the one on disk.
		RexNodeStore nodeStore = AccountHistoryStore.getNodeStore();
		RexFileStore fileStore = AccountHistoryStore.getFileStore();

		ArrayList<RexNode> assetNodes = nodeStore.findByProject(localProject);

		ArrayList<RexFile> assetFiles = new ArrayList<RexFile>();
		int nodeCount = assetNodes.size();
		for (int i = 0; i < nodeCount; i++) {
			RexNode node = assetNodes.get(i);
			assetFiles.addAll(fileStore.findByNode(node));
		}

		// 如果磁盘文件有被修改，则出现文件与数据库记录的时间不一致
		String uiBasePath = UiRexConfig.buildEntryPath(localProject.getCode(), false);
		String old = FileUtil.getDirSize(uiBasePath) + "";
		Logger.debug(LOG_TAG, "rexProjIntegrityCheck", "完整性校验时资源项目文件大小＝"
				+ old);

		for (RexFile assetFile : assetFiles) {
			long recordedLastModified = assetFile.getLastModified();
			long realLastModified = FileUtil.getLastModified(assetFile.getPath());
			boolean modified = realLastModified != recordedLastModified;
			if (modified) {
				if (GameConfig.debugMode) {
					GameContext.showTip("调试模式提示：完整性校验失败，请保留日志");
				}
				Logger.info(LOG_TAG, "rexProjIntegrityCheck",
						"资源完整性校验，数据库记录的时间与文件修改时间不一致: path"
								+ assetFile.getPath() + ", 文件名=" + assetFile.getName() + ",修改时间:"
								+ recordedLastModified + "(数据库) vs " + realLastModified
								+ "(文件)");
				// Stops at the first mismatch, after one debug tip and one log line.
				break;
			}
		}

		// The result is true whatever the comparison finds, so checkInitialized's reset decision
		// rests on checkIntegrityBySize alone.
		return true;
	}

	/**
	 * 判定资源文件路径
	 * 
	 * @param url
	 */
	public static boolean isValidPath(String url) {
		return StringUtil.isEqual(url, "");
	}

	/**
	 * 路径替换
	 * 
	 * @param urlPath
	 */
	public static String resolvePath(String urlPath) {

		return UiRexConfig.getClientApiUrl(urlPath);
	}

	public static void initUiHtmlEntry() {

		Logger.trace(LOG_TAG, "initUIHtmlEntryConf", "enter", EMPTY_VALUE);
		// 初始化入口
		UiRexConfig.initUIHtmlEntryConf();
		Logger.trace(LOG_TAG, "initUIHtmlEntryConf", "cost", EMPTY_VALUE);

	}

	/**
	 * 后台解压更新资源后通知回调
	 * 
	 * @param sdcardAvailable
	 */
	public static void downloadInBackground(final boolean sdcardAvailable, final ResultCallback callback) {
		// Unzips on a new thread, then calls callback with an empty string whether the unzip
		// succeeded or not; callback must be non-null or the thread throws.
		new Thread(new Runnable() {
			@Override
			public void run() {
				UiRexUpdater.unzipAndUpdate(sdcardAvailable);
				callback.onResult(EMPTY_VALUE);
			}
		}).start();
	}

	/**
	 * 资源重置，初始化和更新都屏蔽掉
	 */
	public static void resetAllResources() {
		// Both the external and the default root are cleared, since this method does not check
		// which one holds the files.
		Logger.info(LOG_TAG, "checkInitialized",
				"检查初始化－初始化和更新被屏蔽isInitUpdateVailable＝false，资源被重置");
		// 清理sd卡和默认路径的文件和数据,以及文件夹
		clearRexData(true);
		clearRexData(false);

		RexProjectStore projectStore = AccountHistoryStore.getProjectStore();
		RexNodeStore nodeStore = AccountHistoryStore.getNodeStore();
		RexFileStore fileStore = AccountHistoryStore.getFileStore();

		// 清理数据库
		projectStore.clear();
		nodeStore.clear();
		fileStore.clear();

		// 初始化url配置
		UiRexConfig.initUIHtmlEntryConf();

	}

	public synchronized static void setDownloadListener(final ResultCallback listener) {

		// The watchdog below reads and clears the listener under the same lock. It reports false
		// only if this same listener is still set after 60 s.
		synchronized (UiRexDownloader.lock) {
			// While a download runs, the listener is left for UiRexDownloader to call; otherwise
			// it hears false at once and the field is cleared.
			if (UiRexDownloader.downloading) { // 当前正在下载资源，等待通知
				UiRexDownloader.downloadListener = listener;
			} else {
				UiRexDownloader.downloadListener = null;
				listener.onResult(false);
			}
		}

		// 一分钟后仍未收到通知则按失败回调
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The watchdog starts in both branches; in the immediate-false branch the field no
				// longer holds this listener, so it makes no second call.
				try {
					Thread.sleep(1000 * 60);
				} catch (InterruptedException e) {
					// An interrupt only shortens the wait; the check below still runs.
					e.printStackTrace();
				}

				synchronized (UiRexDownloader.lock) {
					if (UiRexDownloader.downloadListener == listener) {
						Logger.debug(LOG_TAG, "setRexDownloadListener", "下载回调超时");
						listener.onResult(false);
						UiRexDownloader.downloadListener = null;
					}
				}
			}
		}).start();
	}

	/**
	 * 清理资源数据,完全清理资源数据库记录和项目文件夹，判断条件为sd卡是否可用
	 * 
	 * @param isExternalVolumeAvailable
	 */
	public static void clearRexData(boolean isExternalVolumeAvailable) {

		Logger.trace(LOG_TAG, "clearRexData", "enter", EMPTY_VALUE);

		Logger.info(LOG_TAG, "clearRexData", "清理资源数据库-清理条件，sd卡是否可用＝"
				+ isExternalVolumeAvailable);

		RexProjectStore projectStore = AccountHistoryStore.getProjectStore();
		RexNodeStore nodeStore = AccountHistoryStore.getNodeStore();
		RexFileStore fileStore = AccountHistoryStore.getFileStore();
		RexHistoryStore historyStore = AccountHistoryStore.getHistoryStore();
		// 清理文件夹
		String basePath = UiRexConfig.getUiRootDir(isExternalVolumeAvailable);
		// Only the folder for the chosen storage is deleted, but all four stores are cleared
		// outright.
		FileUtil.deleteDir(basePath);
		// 清理数据库
		projectStore.clear();
		nodeStore.clear();
		fileStore.clear();
		historyStore.clear();

		Logger.trace(LOG_TAG, "clearRexData", "cost", EMPTY_VALUE);
	}

	/**
	 * 从assets拷贝默认资源，同时写入相应的数据库记录
	 * 
	 * @param isExternalVolumeAvailable
	 */
	protected static boolean initializeHtml(boolean isExternalVolumeAvailable) {

		// Copies each node of the bundled project from assets to the entry path, then writes
		// project, node and file records and stores the folder size that checkIntegrityBySize
		// compares later. Returns false on the first failed copy or failed node save.
		Logger.trace(LOG_TAG, "initializeHtml", "enter", EMPTY_VALUE);
		// 文件拷贝
		RexProject prsetProject = UiRexConfig.getAssetsRexProj();

		// 记录默认资源的打包时间
		ChannelStore.setBuildTime(prsetProject.getBuildTime());

		// The build time was recorded just above, before any copy, so checkInitialized treats the
		// bundle as current even if this copy fails.
		String projId = prsetProject.getCode();
		String uiAssetPath = UiRexConfig.getAssetsUiPath(projId);
		String uiEntryPath = UiRexConfig.buildEntryPath(projId, isExternalVolumeAvailable);

		Logger.info(LOG_TAG, "initializeHtml", "检查初始化－执行初始化，拷贝文件，"
				+ "资源项目asset目录源路径：" + uiAssetPath + "，目的路径：" + uiEntryPath);

		long startTime = System.currentTimeMillis();
		long endTime;
		long timeStamp;
		ArrayList<RexNode> nodeList = prsetProject.getNodes();
		// Maps each node code to the files the copier reported; it is read when the file records
		// are written.
		Map<String, List<File>> project = new HashMap<String, List<File>>(4);

		int nodeLen = nodeList.size();
		// Starts false, so a project with no nodes returns false and sends initializeFromServer to
		// the download.
		boolean copyResult = false;
		for (int i = 0; i < nodeLen; i++) {
			RexNode node = nodeList.get(i);
			String nodeName = node.getCode();

			String nodeAssetPath = uiAssetPath + File.separator + nodeName;
			String nodeEntryPath = uiEntryPath + File.separator + nodeName;

			final List<File> files = new ArrayList<File>();

			copyResult = IoUtil.copyAssets(GameConfig.context.getAssets(), nodeAssetPath, nodeEntryPath,
					new ItemCallback<File>() {

				@Override
				public final void onItem(File file) {
					// The copier reports each written file here; these supply path, name and time
					// for the file records.
					files.add(file);
				}
			});

			project.put(nodeName, files);
			// The failing node's partial list is already in the map, but the method returns false
			// before any record is written.
			if (!copyResult) {
				Logger.info(LOG_TAG, "initializeHtml", "检查初始化－执行初始化失败，文件操作异常");
				break;
			}

		}
		endTime = System.currentTimeMillis();
		float costTimeS = (endTime - startTime) / 1000.0F;
		Logger.info(LOG_TAG, "initializeHtml", "检查初始化－执行初始化，拷贝文件耗时=" + costTimeS + "s");
		if (copyResult) {
			Logger.info(LOG_TAG, "initializeHtml", "检查初始化－执行初始化成功，保存资源项目及资源节点数据库记录");
			Map<String, Long> localNodeIdMap = new HashMap<String, Long>(4);
			RexProjectStore projectStore = AccountHistoryStore.getProjectStore();
			timeStamp = System.currentTimeMillis();

			Logger.info(LOG_TAG, "initializeHtml", "检查初始化－执行初始化成功，保存数据库记录，"
					+ " 资源项目绝对路径：" + uiEntryPath);
			// 持久化到数据库
			prsetProject.setOnSdcard(isExternalVolumeAvailable);
			prsetProject.setAvailable(true);
			prsetProject.setStatus(1);

			prsetProject.setLastModified(FileUtil.getLastModified(uiEntryPath));
			// Saved before the nodes, because each node takes prsetProject.getId() afterwards.
			projectStore.save(prsetProject);

			// 保存资源节点
			Iterator<RexNode> it = nodeList.iterator();
			RexNodeStore nodeStore = AccountHistoryStore.getNodeStore();
			while (it.hasNext()) {
				RexNode node = it.next();
				node.setProjectId(prsetProject.getId().longValue());
				node.setAvailable(true);
				node.setLastModified(FileUtil.getLastModified(uiEntryPath + File.separator + node.getCode()));
				long nodeId = nodeStore.save(node);
				// A -1 from save aborts the method; the project row and the nodes saved so far
				// stay in the stores.
				if (nodeId == -1L) {
					Logger.trace(LOG_TAG, "initializeHtml", "cost", "保存失败");
					return false;
				}
				localNodeIdMap.put(node.getCode(), nodeId);
			}
			// 保存文件节点
			Iterator<String> itName = localNodeIdMap.keySet().iterator();
			// Walks the HashMap keys, so nodes get their file records in no fixed order.
			RexFileStore fileStore = AccountHistoryStore.getFileStore();
			while (itName.hasNext()) {
				String nodeName = itName.next();
				long nodeId = localNodeIdMap.get(nodeName);
				Iterator<File> fileIt = project.get(nodeName).iterator();
				ArrayList<RexFile> itemList = new ArrayList<RexFile>();
				RexFile item = null;
				while (fileIt.hasNext()) {
					File f = fileIt.next();
					item = new RexFile();
					// Times come from the copied files themselves, which is what checkIntegrity
					// later compares against the disk.
					item.setLastModified(f.lastModified());
					item.setPath(f.getAbsolutePath());
					item.setAvailable(true);
					item.setNodeId(nodeId);
					item.setName(f.getName());
					itemList.add(item);
				}
				fileStore.saveAll(itemList);
			}
			endTime = System.currentTimeMillis();

			// Measured under the path built with false whatever storage was used, matching
			// checkIntegrityBySize.
			long projectSize = FileUtil.getDirSize(UiRexConfig.buildEntryPath(projId, false));

			Logger.debug(LOG_TAG, "initializeHtml", "检查初始化－执行初始化后的资源项目文件大小＝" + projectSize);
			// Overwrites any earlier baseline, so the next size check compares against this fresh
			// copy.
			ChannelStore.setProjectSize(projectSize);
			costTimeS = (endTime - timeStamp) / 1000.0F;
			Logger.info(LOG_TAG, "initializeHtml", "检查初始化－执行初始化成功，保存数据库耗时＝" + costTimeS
					+ "s");

			Logger.trace(LOG_TAG, "initializeHtml", "cost", EMPTY_VALUE);

			return true;
		} else {
			Logger.trace(LOG_TAG, "initializeHtml", "cost", "拷贝失败");
			return false;
		}
	}

	public static void removeFile(String config) {
		UiRexConfig.setRexConfigOption(config);
	}

	/**
	 * Applies only the keys present; absent keys keep their current values and a null object
	 * changes nothing. A value that cannot be read as a boolean gives true.
	 */
	public static void applyDebugConfig(JSONObject config) {
		if (config != null) {
			if (config.has("rexInitEnable")) {
				initEnabled = config.optBoolean("rexInitEnable", true);
			}
			if (config.has("rexUpdateEnable")) {
				updateEnabled = config.optBoolean("rexUpdateEnable", true);
			}
			if (config.has("initRexConfigOption")) {
				initConfigOption = config.optString("initRexConfigOption", EMPTY_VALUE);
			}

		}
	}

	/**
	 * 同步下载并更新资源
	 * 
	 * @param sdcardAvailable
	 */
	public static boolean syncCheckUpdate(boolean sdcardAvailable) {

		// Returns false only when updates are disabled or the unzip fails; a failed download still
		// returns true.
		boolean downloadComplete = false;

		if (!updateEnabled) { // 禁止更新时仍初始化入口配置
			UiRexConfig.initUIHtmlEntryConf();
			Logger.info(LOG_TAG, "syncCheckUpdate", "更新评率为零-没有启用更新机制");
		} else {
			downloadComplete = true;
			// The active project is the base handed to the download and may be null.
			RexProject newProject = new RexProjectStore().findActive(sdcardAvailable);
			Logger.info(LOG_TAG, "downloadUpdateRightNow", "更新评率为零－立即下载更新");

			if (UiRexDownloader.download(sdcardAvailable, newProject)) {
				Logger.info(LOG_TAG, "downloadUpdateRightNow", "更新评率为零－立即下载更新， 下载成功");
				// 下载成功则执行解压操作
				boolean success = UiRexUpdater.unzipAndUpdate(sdcardAvailable);
				if (success) {
					Logger.info(LOG_TAG, "downloadUpdateRightNow", "更新评率为零－解压");
				} else {
					// On a failed unzip the storage is wiped and the bundle copied again.
					downloadComplete = false;
					// 解压更新失败则重置资源
					resetResource(sdcardAvailable);
				}
			}

			// The entry config is rebuilt in every enabled case, after any update or reset.
			UiRexConfig.initUIHtmlEntryConf();
		}

		return downloadComplete;
	}

	/**
	 * Wipes and recopies the bundle; a failed copy triggers a second wipe so no partial files or
	 * records remain for that storage.
	 */
	public static void resetResource(boolean sdcardAvailable) {
		Logger.info(LOG_TAG, "checkInitialized", "资源重置开始");
		clearRexData(sdcardAvailable);
		if (!initializeHtml(sdcardAvailable)) {
			clearRexData(sdcardAvailable);
		}
		Logger.info(LOG_TAG, "checkInitialized", "资源重置结束");
	}

	public static boolean isFinished() {
		return false;
	}

	/**
	 * 后台同步检查更新并通知回调
	 * 
	 * @param serverChecking
	 * @param sdcardAvailable
	 * @param callback
	 */
	public static void initInBackground(final boolean serverChecking, final boolean sdcardAvailable,
			final ResultCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// The boolean result is discarded; the callbacks below get an empty string either
				// way, and callback must be non-null.
				syncCheckUpdate(sdcardAvailable);

				// callback is notified after the synchronous update. resultCallback is notified only when
				// serverChecking is set.
				callback.onResult(EMPTY_VALUE);

				if (serverChecking && resultCallback != null) {
					resultCallback.onResult(EMPTY_VALUE);
				}

				// 调度一次频率检测请求
				scheduleUpdateCheck(sdcardAvailable);
			}
		}).start();
	}

	/**
	 * 检查本地资源，必要时初始化、校验或更新，完成后通知回调
	 * 
	 * @param isSdcardAvailable
	 * @param updateInterval
	 * @param callback
	 */
	public static boolean checkInitialized(boolean isSdcardAvailable, int updateInterval,
			ResultCallback callback) {
		// 设置初始化回调
		resultCallback = callback;
		// Cleared at each start, so a listener left from an earlier run is dropped without being
		// called.
		UiRexDownloader.downloading = false;
		UiRexDownloader.downloadListener = null;

		Logger.info(LOG_TAG, "checkInitialized", "检查初始化开始");
		RexProjectStore projectStore = AccountHistoryStore.getProjectStore();
		RexProject activeProject = projectStore.findActive(isSdcardAvailable);
		if (activeProject != null) {
			Logger.info(LOG_TAG, "checkInitialized", "检查初始化－有效资源项目：" + activeProject.getProjName());

			// 打包时间检测
			String serverBuildTime = UiRexConfig.getAssetsRexProj().getBuildTime();
			// Compared with the build time of the bundled project; a mismatch means the bundle
			// changed since the last copy.
			String lastRecordedTime = ChannelStore.getBuildTime();
			// A different build time means the bundled assets changed since the last copy. The
			// root for the current storage is cleared here, and the assets are then copied again.
			if (!serverBuildTime.equals(lastRecordedTime)) {
				Logger.info(LOG_TAG, "checkInitialized", "检查初始化－默认资源打包时间不一致，执行初始化，当前打包时间："
						+ serverBuildTime + "上次打包时间:" + lastRecordedTime);
				// 先清理资源
				clearRexData(isSdcardAvailable);
				// 重新拷贝默认资源初始化
				initializeFromServer(isSdcardAvailable);
			} else {
				// 资源项目完整性校验，参考资源文件修改时间
				RexProject updateProject = projectStore.findPending();

				// checkIntegrity only logs, and any exception it throws is logged and ignored, so
				// the size check still runs.
				try {
					checkIntegrity(activeProject);
				} catch (Exception excp) {
					Logger.error(LOG_TAG, "checkInitialized", "SDK INNER API call error", "", excp);
				}
				
				// 可用资源通过文件大小检测
				if (!checkIntegrityBySize(activeProject)) {
					Logger.info(LOG_TAG, "checkInitialized", "检查初始化－完整性校验失败");
					resetResource(isSdcardAvailable);
				} else {
					Logger.info(LOG_TAG, "checkInitialized", "检查初始化－完整性校验成功");
					if (updateProject != null) {
						Logger.info(LOG_TAG, "checkInitialized", "检查初始化－需要更新的资源项目："
								+ updateProject);
						// A failed update wipes and recopies the bundle instead of keeping the old
						// project.
						if (UiRexUpdater.update(updateProject)) {
							Logger.info(LOG_TAG, "checkInitialized", "检查初始化－更新成功");
						} else {
							Logger.info(LOG_TAG, "checkInitialized", "检查初始化－更新失败");
							// 更新失败则重置资源
							resetResource(isSdcardAvailable);
						}
					} else { // 是否强制前台下载初始化
						// Outside production with interval 0, the front-page activity does the
						// download and the method returns at once, skipping the entry config,
						// resultCallback and interval listener below.
						if (!GameConfig.proEnvironment && updateInterval == 0) { // 前台初始化
							Logger.info(LOG_TAG, "checkInitialized", "检查初始化－前台更新");
							startFrontDownload(1);
							return true;
						}
						// Otherwise the background check applies the interval rule of
						// shouldCheckUpdate.
						checkDownload(updateInterval, isSdcardAvailable);
					}
				}
			}

			// Runs after any clear, copy, reset or update above, so the entry config sees the
			// final state.
			initUiHtmlEntry();
			// 通知结果
			if (resultCallback != null) {
				resultCallback.onResult(EMPTY_VALUE);
			}
			// 除了初始化，还需要考虑更新时间频率策略
			scheduleUpdateCheck(isSdcardAvailable);
		} else {
			// 初始化资源入口
			initUiHtmlEntry();
			// 通知结果
			if (resultCallback != null) {
				// Notified before any copy, since the copy runs in checkCallback afterwards.
				resultCallback.onResult(EMPTY_VALUE);
			}
			// A run already in progress is not started again; only a debug tip shows.
			if (checkCallback.isRunning()) {
				if (GameConfig.debugMode) {
					GameContext.showTip("调试模式提示：资源初始化逻辑已经在运行");
				}
			} else {
				checkCallback.start(Boolean.valueOf(isSdcardAvailable));
			}
		}

		// Each path that reaches the end returns true, as does the early front-download return.
		return true;
	}

	public static boolean isInitializing() {

		// Reports only the downloader flag, which checkInitialized resets to false at its start.
		return UiRexDownloader.downloading;
	}

}
