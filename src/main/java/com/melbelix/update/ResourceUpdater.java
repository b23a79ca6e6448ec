/*
 * Brings the local resource store in line with a remote update server over a socket of int-framed
 * requests. A connection is opened, first to the primary host and then to the fallback, the
 * protocol version is checked, and the resource list is read. Each entry is then skipped as
 * deleted, skipped when its local CRC32 matches, or downloaded in chunks and handed to
 * ResourceWriteTask jobs on a background queue. The singleton keeps an UpdateState in DataStore,
 * marked as updating before downloads and as complete only when no resource failed. fetchInfo and
 * performUpdate both run connect, checkVersion and readResourceList in that order, which the
 * stream protocol requires.
 */
package com.melbelix.update;

import com.alveza.codec.ByteCodec;
import com.alveza.message.NetManager2;
import com.alveza.message.Session;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.LineBorder;
import com.alveza.ui.ModeManager;
import com.alveza.ui.ProgressBar;
import com.alveza.layout.managers.BoxLayout;
import com.alveza.o.widget.IconLabel;
import com.alveza.o.widget.OptionDialog;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * 系统资源更新器，它只负责资源更新操作实现，不用于游戏资源的加载使用，
 * 只是为了远程端资源完全展现本地端的资源。
 */
public final class ResourceUpdater{
    /**
     * The update server's address, and the second host tried when it cannot be reached: the settings a launcher or
     * test points elsewhere.
     */
    public static String serverHost = "203.0.113.10";
    public static String fallbackHost = "203.0.113.10";
    public static int serverPort = 12500;
    public static int PORT_PRIMARY = 12500;
    public static int PORT_TERTIARY = 12501;
    public static int PORT_SECONDARY = 12502;
    public static int PORT_QUATERNARY = 12503;
	private static ResourceUpdater instance;

	/**
	 * The two markers are separate instances compared with ==, so a real zero-length resource (a
	 * different empty array) is never mistaken for either of them.
	 */
	private static final byte[] UP_TO_DATE_MARKER = new byte[0];
	private static final byte[] DELETED_MARKER = new byte[0];

	/**
	 * Stops ResourceManager loading, builds the progress dialog, and restores the saved
	 * UpdateState; with no saved record the state starts at 0 and version 0.
	 */
	protected ResourceUpdater() {
		ResourceManager.getInstance().stopLoading();
		failedIds = new ArrayBackedList();
		savedIds = new ArrayBackedList();
		//-> 设置进度条窗口
		progressDialog = new OptionDialog();
		totalProgress = new ProgressBar();
		totalProgress
				.setBorder(new LineBorder(12637416));
		totalProgress.onTick();
		chunkProgress = new ProgressBar();
		chunkProgress
				.setBorder(new LineBorder(12637416));
		chunkProgress.onTick();
		totalProgress.setPaddingMin(-1, 10);
		chunkProgress.setPaddingMin(-1, 10);
		speedLabel = new IconLabel(" ");
		speedLabel.setTextColor(0);
		speedLabel.setActive(false);
		sizeLabel = new IconLabel(" ");
		sizeLabel.setTextColor(0);
		sizeLabel.setActive(false);
		ComponentContainer container = new ComponentContainer();
		BoxLayout layout = new BoxLayout();
		layout.setFill(true);
		container.setContainerHandler(layout);
		layout.setGap(0);
		container.addChild(totalProgress);
		container.addChild(chunkProgress);
		container.addChild(speedLabel);
		container.addChild(sizeLabel);
		progressDialog.setBodyContent(container);
		// Dialog width is two thirds of the root container, e.g. a root 480 wide gives 320.
		progressDialog.setPaddingMin(ModeManager.getRootContainer().getWidth() * 2
				/ 3, -1);
		progressDialog.reselect();
		progressDialog.setModal(true);
		progressDialog.setTitleText("请稍等");
		//<- end
		/**
		 * 加载资源状态，如果加载不到则用默认数据
		 */
		byte[] data = DataStore.getInstance().load("____res_state");
		// loadState copies fields only after the whole record is read, so a truncated record
		// leaves these defaults in place.
		if (data == null) {
			state.state = 0;
			state.version = 0;
		} else {
			state.loadState(data);
		}
	}

	/**
	 * 保存资源的状态
	 */
	private void saveState(byte st) {
		state.state = st;
		byte[] buffers = state.toBytes();
		try {
			DataStore.getInstance().save("____res_state", buffers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null data and any exception from storeResource both land in failedIds, which performUpdate
	 * reports at the end; only successful stores go to savedIds.
	 */
	void cacheResource(int id, byte[] data) {
		if (data == null) {
			markFailed(id);
		} else {
			try {
				ResourceManager.getInstance().storeResource(id, data);
				savedIds.addLast(new Integer(id));
			} catch (Exception e) {
				e.printStackTrace();
				markFailed(id);
			}
		}
	}

    /**
     * 连接目标服务器
     */
	private void connect(String host, int port) throws IOException{
        this.connection = NetManager2.getInstance().getProtocol();
        this.connection.connect(host, port);
		input = new DataInputStream(this.connection.getInputStream());
		output = new DataOutputStream(this.connection.getOutputStream());
	}

	/**
	 * 下载一个资源到当前端
	 * @param entry
	 * 			资源实体
	 * @return 资源内容的字节；资源已是最新或被删除时返回对应的标记数组。
	 */
	private byte[] downloadResource(ResourceEntry entry) throws IOException {
		if(entry.kind==1) {
	        updateProgressText(entry.size);
	        return DELETED_MARKER;
	    }
		

	    byte[] oldData=ResourceManager.getInstance().readBytes(entry.id);

        if (oldData != null)
        {
            // Unchanged means the CRC32 of the bytes already stored equals the CRC sent in the
            // list.
            final int oldCrc = StreamUtil.crc32( oldData, oldData.length );

            if (entry.crc == oldCrc)
            {
                updateProgressText(entry.size);
                return UP_TO_DATE_MARKER;
            }
        }	    
		
		
		// chunkSize defaults to -1, which requests the whole resource at once; with chunkSize 1000
		// and size 2500 the requests are offsets 0, 1000 and 2000 with lengths 1000, 1000 and 500.
		int size = chunkSize > 0 ? chunkSize : entry.size;
		int offset = 0;
		byte[] data = new byte[entry.size];
		chunkProgress.setMaximum(entry.size);
		for (; offset < entry.size;) {
			int xsize = entry.size - offset;
			if (xsize > size) {
				xsize = size;
			}
			// Each chunk request is four ints: code 10001, id, offset and length; the reply must
			// echo the code, id and offset before the data length.
			output.writeInt(10001);
			output.writeInt(entry.id);
			output.writeInt(offset);
			output.writeInt(xsize);
			output.flush();
			int command = input.readInt();
			if (command != 10001) {
				throw new RuntimeException("响应错误:" + command);
			} else {
				int rid = input.readInt();
				if (entry.id != rid) {
					throw new RuntimeException("资源下载错误，资源id不匹配:" + rid
							+ "!=" + entry.id);
				}
				int roffset = input.readInt();
				if (roffset != offset) {
					throw new RuntimeException("资源响应偏移位置错误:" + roffset+"!="+offset);
				}
				int len = input.readInt();
				// The length must fit the rest of the buffer; a length of zero leaves offset
				// unchanged, so the same chunk is asked for again.
				if (len < 0 || len > data.length - offset) {
					throw new IOException("资源响应长度错误:" + len);
				}
				// Reads until len reaches zero; the next pass calls read with length zero, which
				// returns 0, and then breaks.
				while (true) {
					int readbytes=input.read(data, offset, len);
					if (readbytes < 0) {
						throw new EOFException();
					}
					if(len==0) {
						if (len > 0) {
							offset += readbytes;
							advanceProgress(offset);
							updateProgressText(readbytes);
						}
						break;
					}
					len-=readbytes;
					offset+=readbytes;
					long now=System.currentTimeMillis();
					// lastSampleTime starts at 0, so the first read always takes a sample; after
					// that the bytes counted in roughly one second become the shown speed, in kb/s
					// when above 1024.
					if(now-lastSampleTime>=1000) {
						currentSpeed=bytesSinceSample;
						lastSampleTime=now;
						bytesSinceSample=0;
						if(currentSpeed>1024) {
							speedLabel.setText(formatSize(currentSpeed/1024)+" kb/s");
						}else {
							speedLabel.setText(formatSize(currentSpeed)+" b/s");
						}
					}else {
						bytesSinceSample+=readbytes;
					}
					advanceProgress(offset);
					updateProgressText(readbytes);
				}
			}
		}

        if ( compressed )
        {
        	// Applied only when checkVersion read a compressed flag of 1, and only after the full
        	// raw bytes have arrived.
        	data = ByteCodec.getInstance().transformWithKey( data, 1 );
        }

		
		return data;
	}
    private int currentSpeed;
    long lastSampleTime;
    int bytesSinceSample = 0;
	/**
	 * Adds to the running total and shows it against the total in whole kilobytes, e.g. 1536000
	 * bytes shows as 1,500kb.
	 */
	private void updateProgressText(int len) {
		downloadedBytes += len;
		StringBuffer buffer = new StringBuffer();
		buffer.append(formatSize(downloadedBytes / 1024));
		buffer.append("kb");
		buffer.append(" / ");
		buffer.append(formatSize(totalBytes / 1024));
		buffer.append("kb");
		sizeLabel.setText(buffer.toString());
	}

	/**
	 * Created lazily on first call; later calls return the same updater and its UpdateState.
	 */
	public static ResourceUpdater getInstance() {
		if (instance == null) {
			instance = new ResourceUpdater();
		}
		return instance;
	}

	/**
	 * Inserts a comma wherever the count of digits left is a multiple of three, e.g. 1234567 gives
	 * 1,234,567; three or fewer digits are returned unchanged.
	 */
	private static String formatSize(int size) {
		String ret = Integer.toString(size);
		StringBuffer buffer;
		if (ret.length() > 3) {
			buffer = new StringBuffer();
			char[] values = ret.toCharArray();
			for (int i = 0; i < values.length; i++) {
				int diff = values.length - i;
				char c = values[i];
				if (diff % 3 == 0 && i != 0 )
					buffer.append(',');
				buffer.append(c);
			}
			return buffer.toString();
		}
		return ret;
	}

	private void markFailed(int editionId) {
		failedIds.addLast(new Integer(editionId));
	}

	/**
	 * Takes the absolute byte offset within the current resource, not an increment, against a
	 * maximum of that resource's size.
	 */
	private void advanceProgress(int amount) {
		chunkProgress.setValue(amount);
	}

	private void disconnect() {
		try {
			connection.close();
			this.input = null;
			this.output = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean compressed;

	/**
	 * Sends code 10002 and 1, discards the echoed int, and accepts only version 0; any other value
	 * is a RuntimeException, which fetchInfo does not wrap.
	 */
	private void checkVersion() throws IOException {
		output.writeInt(10002);
		output.writeInt(1);
		output.flush();
		input.readInt();
		int vs = input.readInt();
		if (vs != 0) {
			throw new RuntimeException("资源更新器版本错误，请更新");
        }
		else
		{
			// Stored for every later downloadResource call on this updater.
			compressed = input.readByte() == 1;
		}
	}

	/**
	 * Any exception on the primary host, not only IOException, triggers the fallback on the same
	 * port; a fallback failure propagates.
	 */
	private void connectToServer() throws IOException {
		try {
			connect(serverHost, serverPort);
		} catch (Exception e) {
			connect(fallbackHost, serverPort);
		}
	}

	/**
	 * Sends code 10000 with the local version, discards the echoed int, then reads the server
	 * version, a count, and per entry the id, kind, size and crc in that order.
	 */
	private void readResourceList() throws IOException {
		int m = 10000;
		output.writeInt(m);
		output.writeInt(state.version);
		output.flush();
		input.readInt();
		this.serverVersion = input.readInt();
        int count = input.readInt();
        // A negative count or size is rejected before any array is sized from it.
        if (count < 0) {
            throw new IOException("资源列表数量错误:" + count);
        }
        entries = new ResourceEntry[count];
        for (int i = 0; i < entries.length; i++)
        {
            ResourceEntry entry = new ResourceEntry();

            entry.id = input.readInt();
            entry.kind = input.readInt();
            entry.size = input.readInt();
            if (entry.size < 0) {
                throw new IOException("资源大小错误:" + entry.size);
            }
            entry.crc = input.readInt();
            entries[i] = entry;
        }
	}

	/**
	 * Get the local resource version currently being used.
	 *
	 * @return the version.
	 */
	public final int getLocalVersion() {
		return state.version;
	}

	/**
	 * Set the id of a resource whose data is held in memory during the update
	 * and stored only after all other resources have been downloaded.
	 */
	public final void setPinnedId(int id) {
		this.pinnedId = id;
	}

	public final UpdateState getState() {
		return state;
	}
    private ResourceEntry[] entries;
    private DataInputStream input;
    private DataOutputStream output;
    private int serverVersion;

    /**
     * Try connection to the update server to see if a resource update is
     * available.
     *
     * @return the remote version (index 0), the number of resources
     * (index 1), and their total size (index 2).
     */
    public final int[] fetchInfo() throws IOException
    {
        try
        {
            connectToServer();
            checkVersion();
            readResourceList();
            // Sum of listed sizes, including deleted and unchanged entries, e.g. sizes 100, 0 and
            // 250 give 350.
            int i, m = 0;
            for(i=0; i<entries.length; i++) {
            	m += entries[i].size;
            }
            return new int[]{
            		serverVersion,
            		entries.length,
            		m
            };
        }
        catch(IOException e) {
        	e.printStackTrace();
        	throw new IOException("连接服务器失败");
        }
        finally
        {
            disconnect();
        }
    }

	/**
	 * Downloads all listed resources while the modal dialog shows each phase; the version is saved
	 * as the server's and the state as 1 only when no resource failed, otherwise the state stays
	 * at 2.
	 */
	public final void performUpdate() throws IOException {
		TaskQueue asyncQueue = new TaskQueue(true);
		asyncQueue.setName("资源保存队列");
		OptionDialog modalDialog = new OptionDialog();
		modalDialog.setTitleText("请稍等");
		modalDialog.setTitle("正在连接网络...");
		modalDialog.reselect();
		modalDialog.popupCentered();
		try {
			connectToServer();
			modalDialog.setTitle("验证程序版本...");
			checkVersion();
			modalDialog.setTitle("正在获取列表...");
			readResourceList();
			// The server version divided by 1000 must not exceed 1003; e.g. 1004000 gives 1004 and
			// aborts.
			int m = 1003;
			if ( m < serverVersion / 1000 )
			{
				throw new RuntimeException( "客户端版本过旧，请下载最新客户端。" );
			}
            // With standaloneAllowed false any non-empty list aborts before the state is touched.
            if (entries.length > 0 && !standaloneAllowed)
            {
                throw new RuntimeException("请运行独立的资源客户端进行更新操作");
            }
			modalDialog.setTitle("准备安装...");

			// 统计下载总量，并记录正在更新的状态
			totalBytes = 0;
			currentSpeed=0;
			downloadedBytes = 0;
            for (int i = 0; i < entries.length; i++)
            {
                totalBytes += entries[i].size;
            }
			// Marked as updating before any download, so an interrupted run leaves state 2 saved.
			saveState((byte) 2);
			failedIds.clear();
			modalDialog.dismiss();
			progressDialog.setTitleText("下载中");
			progressDialog.popupCentered();
			totalProgress.setMaximum(totalBytes);
			byte[] data;
			int position = 0;
			for (; position < entries.length; position++) {
				final ResourceEntry entry = entries[position];
				data = downloadResource(entry);
				totalProgress.setValue(downloadedBytes);
				if (data == UP_TO_DATE_MARKER) {
					if (Logger.instance.isDebugEnabled()) {
						Logger.instance.debug(
								"资源[" + entry.id + "]为最新" + "crc="+entry.crc + ",size="+entry.size).newLine();
					}
					continue;
				}
				// Deleted entries are only logged here; their ids leave installedIds later in
				// mergeEntries.
				if (data == DELETED_MARKER) {
					String resName = ResourceManager.getInstance().resourceName(entry.id);
					DataStore.getInstance().exists(resName);
					if (Logger.instance.isDebugEnabled()) {
						Logger.instance.debug(
								"删除资源[" + entry.id + "]").newLine();
					}
					continue;
				}
				//evaluate this entry , and see if it needs pin down
				//需要内存加载内容
				if (entry.id == pinnedId) {
					pinnedData = data;
				} else {
					ResourceWriteTask task = new ResourceWriteTask(
							this, entry.id, data);
					asyncQueue.submit(task);
				}
			}
			//等所有写入执行完：getSize不计正在执行的任务，到期晚于全部写入的空任务执行完时写入已全部完成
			StateHolder written = new StateHolder();
			written.priority = 1;
			asyncQueue.submit(written);
            while (!written.isIdle())
            {
                try
                {
                    Thread.sleep( 50 );
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
			//最后保存保留在内存中的资源
			if(pinnedId!=0 && pinnedData!=null) {
				cacheResource(pinnedId, pinnedData);
			}
			progressDialog.dismiss();
			//通知一下哪些出错了
			if(!failedIds.isEmpty()) {
				StringBuffer buffer0=new StringBuffer();
				buffer0.append("部分资源更新失败:");
				int len=failedIds.size();
				for(int i=0; i<len; i++) {
					buffer0.append(((Integer)(failedIds.get(i))).intValue());
					buffer0.append(",");
				}
				if(len>0) {
					buffer0.delete(buffer0.length()-1, buffer0.length());
				}
				throw new RuntimeException(buffer0.toString());
			}
			// Runs only after every write succeeded, so the saved version never moves ahead of
			// stored data.
			state.version = serverVersion;
			state.installedIds = new int[entries.length];
			state.mergeEntries(entries);
			saveState((byte) 1);
		} finally {
			modalDialog.dismiss();
			disconnect();
            // Also reached on failure, so writes already queued still finish before the queue
            // stops.
            while (asyncQueue.getSize() > 0)
            {
                try
                {
                    Thread.sleep( 50 );
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
			asyncQueue.stop();
		}
	}

	/**
	 * Non-positive values mean one request per resource.
	 */
	private int chunkSize = -1;
	private boolean standaloneAllowed = true;
	/**
	 * The state of the updater.
	 */
	protected UpdateState state = new UpdateState();
	/**
	 * The resource id to pin down pinnedData.
	 */
	private int pinnedId = 0;
	/**
	 * The data for the pinnedId.
	 */
	private byte[] pinnedData;
	private int totalBytes;
	private int downloadedBytes;
	private ArrayBackedList failedIds;
	private ArrayBackedList savedIds;
	private Session connection;
	protected OptionDialog progressDialog;
	protected ProgressBar totalProgress;
	protected ProgressBar chunkProgress;
	private IconLabel speedLabel;
	private IconLabel sizeLabel;

    /**
     * @return the standaloneAllowed
     */
    public final boolean isStandaloneAllowed()
    {
        return standaloneAllowed;
    }
}
