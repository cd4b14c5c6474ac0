/*
 * Describes one data-loading request, plus a singly linked chain of further Jobs (joined with
 * link) for every requester waiting on the same reply. deliver may first write the reply bytes
 * through the cache handler. It then calls onLoaded on each listener in the chain, passing either
 * the byte array or, for stream jobs, a fresh ByteArrayInputStream. deliverText calls onFailed
 * instead. An exception from one listener is logged and does not stop delivery to the rest of the
 * chain.
 */
package prirotor.e.jobs;

import com.mivalor.debug.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import prirotor.config.LoadListener;
import prirotor.listener.Handler2;

/**
 * A job submitted to the <code>DataLoader</code>
 */
public final class Job {
	private static final Logger LOG = Logger.get("prirotor.misc.internal.Job");
	
	public static final Object DATA_EVENT="DataLoader.DATA_EVENT";
	public static final Object STREAM_EVENT="DataLoader.STREAM_EVENT";
	
	public String cacheKey;
	public final Handler2 cache;
	public final String path;
	public final String query;
	public boolean stream;
	public boolean cacheable;
	
	public boolean active;
	
	public byte cacheType;
	
	private Job next;
	private Object source;
	public final boolean binary;
	private LoadListener listener;
	/**
	 * Shared by all Job instances, so only the first cache write failure is logged and later ones
	 * are dropped silently.
	 */
	private static boolean errorLogged=false;
	
	public Job(Handler2 cache, String path,String query, Object source,boolean binary,LoadListener listener) {
		this.cache=cache;
		this.stream=false;
		
		this.cacheable=true;
		this.active=true;
		// 4 means the reply is not cached
		this.cacheType=4;
		
		this.next=null;
		this.path=path;
		this.query=query;
		this.source=source;
		this.binary=binary;
		this.listener=listener;
	}
	
	public final String getFullPath() {
		return path + query;
	}
	
	/**
	 * Delivers a byte array to the listeners of this job and all linked jobs.
	 * @return the length of the delivered array
	 */
	public final int deliver(byte[] value, boolean allowCache) {

		
		// cache reply
		if (cache != null && allowCache && cacheType != 4) {
			try {
				cache.onWrite(cacheKey, cacheType, value);
			} catch (IOException e) {
				if (!errorLogged)
					LOG.error("DataLoader.cacheAndSendReply",e);
				errorLogged=true;
			}
		}
		
		// deliver reply
		Object eventType;
		Job here=this;
		do {
			// continue inside a do-while jumps to the loop condition, so a job without a listener
			// is skipped but the chain still advances.
			if (here.listener==null) continue;
			Thread.yield();
			eventType=here.stream?STREAM_EVENT:DATA_EVENT;
			try {
				if (here.stream) {
					here.listener.onLoaded(eventType,here.source,here.path,new ByteArrayInputStream(value));
				} else {
					here.listener.onLoaded(eventType,here.source,here.path,value);
				}
			} catch (Throwable t) {
				logCallbackError(eventType,here,t);
			}
		} while((here=here.next)!=null);
		
		// The length is returned even when no listener received the data.
		return value.length;
	}
	
	/**
	 * Delivers a text message to the listeners of this job and all linked jobs.
	 */
	public final void deliverText(String value) {
		Object eventType;
		Job here=this;
		do {
			if (here.listener==null) continue;
			eventType=here.stream?STREAM_EVENT:DATA_EVENT;
			try {
				here.listener.onFailed(eventType,here.source,here.path,value);
			} catch (Throwable t) {
				logCallbackError(eventType,here,t);
			}
		} while((here=here.next)!=null);
	}
	
	
	private static void logCallbackError(Object eventType, Job job, Throwable t) {
		StringBuffer sb=new StringBuffer("DataLoader callback error");
		sb.append(", t: "+eventType);
		sb.append(", r: "+job.listener.getClass().getName());
		sb.append(", u: "+job.path);
		LOG.error(sb.toString(),t);
	}
	
	/**
	 * Inserts newNext directly after this job and puts the rest of the chain behind it, which
	 * overwrites whatever newNext pointed to before.
	 */
	public final void link(Job newNext) {
		newNext.next=next;
		next=newNext;
	}
}
