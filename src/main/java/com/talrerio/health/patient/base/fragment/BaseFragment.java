/*
 * Gives support fragments per-fragment image loading with an in-memory LruCache, plus teardown in
 * onDestroy. On a miss, displayImage goes through the shared Universal Image Loader singleton. It
 * tags the target view with the URL, and only applies the result if the tag still matches when
 * loading finishes. The result is then optionally transformed, shown, cached, trimmed against the
 * budget and reported to the watcher. Handler-created bitmaps are collected in ownedBitmaps so
 * that onDestroy can recycle them before evicting the cache.
 */
package com.talrerio.health.patient.base.fragment;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talrerio.health.patient.base.image.ImageHandler;
import com.talrerio.health.patient.base.image.ImageLoadWatcher;
import com.talrerio.health.patient.base.toolbox.Toolbox;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class BaseFragment extends Fragment {
	
	private ImageLoader imageLoader = null;
	/**
	 * Built lazily by displayImage; it stays null if the fragment never shows an image, and
	 * onDestroy checks for that.
	 */
	private LruCache<String, Bitmap> bitmapsCache = null;
	/**
	 * Bitmaps that the handler returned in place of the loaded one; these are the only ones
	 * onDestroy recycles.
	 */
	private final Set<Bitmap> ownedBitmaps = new HashSet<Bitmap>();
	
	/**
	 * No registerActivity call is made for this fragment, but onDestroy still releases the Toolbox
	 * thread pools.
	 */
	protected final Toolbox toolbox = new Toolbox();
	
	@SuppressWarnings( "deprecation" )
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// 释放线程池
		toolbox.releaseAllLocalScheduledThreadPool();
		
		// 释放图片缓存
		if ( imageLoader != null && imageLoader.isInited() ) {
			// The loader is a shared singleton; other screens may still have loads in flight, so
			// it is neither stopped nor destroyed here.
			imageLoader.clearMemoryCache();
		}
		// Owned bitmaps still in the cache are recycled first, then evictAll drops every entry
		// regardless of ownership.
		if ( bitmapsCache != null ) {
			final Map<String, Bitmap> map = bitmapsCache.snapshot();
			for ( final String key : map.keySet() ) {
				final Bitmap value = map.get( key );
				if ( ownedBitmaps.contains( value ) ) {
					value.recycle();
				}
			}
			bitmapsCache.evictAll();
		}
	}

	/**
	 * 使用ImageLoader库显示图片并缓存图片文件到本地和内存
	 * @param url                 图片url
	 * @param targetImage         图片显示控件
	 * @param imageLoaderConfig   ImageLoader配置
	 * @param displayImageOptions ImageLoader显示图片配置
	 * @param imageHandler        图片操作及转换handler
	 * @param watcher             已设置图片完成时的回调，可以为null
	 */
	protected void displayImage( final String url, final ImageView targetImage, final ImageLoaderConfiguration imageLoaderConfig, final DisplayImageOptions displayImageOptions,
			final ImageHandler imageHandler, final ImageLoadWatcher watcher ) {
		
		// 初始化LruCache。
		if ( bitmapsCache == null ) {
			// The budget is one eighth of the heap limit in kilobytes, e.g. a 192 MB limit gives
			// 196608 KB and a 24576 KB cache.
			final int maxMemory = (int) ( Runtime.getRuntime().maxMemory() / 1024 );
			bitmapsCache = new LruCache<String, Bitmap>( maxMemory / 8 ) {
				@Override
				protected int sizeOf( final String key, final Bitmap bitmap ) {
					// Converts row bytes times height to kilobytes to match the budget; a 640x480
					// ARGB_8888 bitmap costs 2560*480/1024 = 1200.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}
		
		final Bitmap bitmap = bitmapsCache.get( url );
		// A cached bitmap is set directly and the method returns without touching the loader;
		// watcher is not called in this case.
		if ( bitmap != null ) {
			
			targetImage.setImageBitmap( bitmap );
		} else {
			
			// Only the first call that finds the shared loader uninitialised supplies the
			// configuration; the configs given on later calls go unused.
			if ( imageLoader == null || !imageLoader.isInited() ) {
				imageLoader = ImageLoader.getInstance();
				imageLoader.init( imageLoaderConfig );
			}
			
			// Records which URL this view was last asked to show, for the staleness check in the
			// callback.
			targetImage.setTag( url );
			imageLoader.loadImage( url, displayImageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete( final String imageUri, final View view, final Bitmap loadedImage ) {
					super.onLoadingComplete( imageUri, view, loadedImage );
					// Results for a URL the view no longer wants are discarded entirely, so they
					// are neither shown, cached nor reported to the watcher.
					if ( imageUri.equals( targetImage.getTag() ) ) {
						
						if ( imageHandler != null ) {
							
							final Bitmap bitmap = imageHandler.handle( loadedImage );
							if ( bitmap != loadedImage ) {
								// Adds the bitmap only when the handler produced a different
								// object, so the loader's bitmap is never marked as owned.
								ownedBitmaps.add( bitmap );
							}
							targetImage.setImageBitmap( bitmap );
							bitmapsCache.put( imageUri, bitmap );
						} else {
							
							targetImage.setImageBitmap( loadedImage );
							bitmapsCache.put( imageUri, loadedImage );
						}
						// Trims after inserting, so the check includes the newly cached bitmap.
						try2TrimBitmapsCache();
						if ( watcher != null ) {
							watcher.onLoadCompleted();
						}
					}
				}
			} );
		}
	}
	
	@SuppressWarnings( "deprecation" )
	private void try2TrimBitmapsCache() {
		if ( bitmapsCache.size() > bitmapsCache.maxSize() ) {
			// The pre-trim snapshot is the only record of entries the trim is about to evict.
			final Map<String, Bitmap> oldCacheMap = bitmapsCache.snapshot();
			bitmapsCache.trimToSize( bitmapsCache.maxSize() );
			final Map<String, Bitmap> newCacheMap = bitmapsCache.snapshot();
			for ( final Entry<String, Bitmap> entry : oldCacheMap.entrySet() ) {
				
				// Any key missing after the trim had its bitmap evicted, and that bitmap is
				// recycled.
				if ( newCacheMap != null ? !newCacheMap.containsKey( entry.getKey() ) : true ) {
					entry.getValue().recycle();
				}
			}
		}
	}

	/**
	 * 通过字符串显示Toast
	 * @param text     Toast字符串
	 * @param duration Toast显示时长
	 */
	protected void displayToast( final String text, final int duration ) {
		// Uses the host activity as the context, so the fragment must be attached when this is
		// called.
		Toast.makeText( getActivity(), text, duration ).show();
	}
	
	/**
	 * 通过字符串ID显示Toast
	 * @param text     Toast字符串ID
	 * @param duration Toast显示时长
	 */
	protected void displayToast( final int text, final int duration ) {
		Toast.makeText( getActivity(), text, duration ).show();
	}

	/**
	 * 显示消息通知
	 * 
	 * @param text     消息通知文字
	 * @param duration 显示持续时间
	 */
	protected void displayMessageNotification( final String text, final int duration ) {
		throw new IllegalStateException( "Not implemented yet." );
	}
	
	/**
	 * 手动取消消息通知
	 */
	protected void dismissMessageNotification() {
		throw new IllegalStateException( "Not implemented yet." );
	}
	
	/**
	 * 显示消息对话框
	 * @param icon 消息对话框图标ID
	 * @param text 消息对话框文字ID
	 */
	protected void displayMessageDialog( final int icon, final int text ) {
		throw new IllegalStateException( "Not implemented yet." );
	}
	
	/**
	 * 显示消息对话框
	 * @param icon 消息对话框图标ID
	 * @param text 消息对话框文字
	 */
	protected void displayMessageDialog( final int icon, final String text ) {
		throw new IllegalStateException( "Not implemented yet." );
	}
	
	/**
	 * 显示消息对话框
	 * @param text 消息对话框文字ID
	 */
	protected void displayMessageDialog( final int text ) {
		throw new IllegalStateException( "Not implemented yet." );
	}
	
	/**
	 * 显示消息对话框
	 * @param text 消息对话框文字
	 */
	protected void displayMessageDialog( final String text ) {
		throw new IllegalStateException( "Not implemented yet." );
	}
	
	/**
	 * 手动关闭消息对话框
	 */
	protected void dismissMessageDialog() {
		throw new IllegalStateException( "Not implemented yet." );
	}
	
	/**
	 * 通知网络故障的回调接口
	 */
	protected void onNetworkError( final Object requestToken ) {
		throw new IllegalStateException( "Not implemented yet." );
	}
}
