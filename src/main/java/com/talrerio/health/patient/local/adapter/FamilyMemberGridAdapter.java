/*
 * Binds a list of family members to grid cells, each showing an optional header image, an optional
 * action icon and a name, and passes taps and long presses to listeners along with the cell's
 * position. setFamilyMembers copies the list that getCount, getItem and getView then read, and a
 * null entry becomes an invisible placeholder cell. A header image comes either from a drawable
 * resource or from a URL loaded through the shared ImageLoader. displayImage initialises that
 * loader on first use with getImageLoaderConfiguration, and applies each loaded bitmap only if the
 * ImageView's tag still holds its URL. destroyAll clears the loader's memory cache when the grid
 * is no longer needed.
 */
package com.talrerio.health.patient.local.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.talrerio.health.patient.R;
import com.talrerio.health.patient.base.image.ImageHandler;
import com.talrerio.health.patient.base.image.ImageLoadWatcher;

import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 类名称：FamilyMemberGridAdapter<br>
 * 类描述：家庭成员格子适配器。<br>
 * 
 */
public class FamilyMemberGridAdapter extends BaseAdapter {
    
    /**
     * 内部使用的布局资源。
     */
    private final int resource = R.layout.grid_family_member;
    /**
     * 要显示的数据。
     */
    private LinkedList<FamilyMember> familyMembers = new LinkedList<FamilyMember>();
    /**
     * 上下文。
     */
    private Context context;
    
    /**
     * 图片加载器。
     */
    private ImageLoader imageLoader = null;
    
    /**
     * 布局填充器。
     */
    private LayoutInflater inflater;
    
    /**
     * 图片显示选项。
     */
    private DisplayImageOptions displayImageOptions = getDisplayImageOptions();
    private float previousAlpha = 0.0f;
    /**
     * Read when a tap happens, not when the cell is bound, so a listener set after the grid is
     * drawn still receives taps; while it is null, taps do nothing.
     */
    private OnFamilyMemberClickedListener onFamilyMemberClickedListener;
    /**
     * Read at press time like the click listener; while it is null, long presses return false,
     * which lets the press go on to an ordinary click.
     */
    private OnFamilyMemberLongClickedListener onFamilyMemberLongClickedListener;

    /**
     * 构造方法。
     * 
     * @param context
     *           上下文。
     */
    public FamilyMemberGridAdapter(Context context) {
        super();
        this.context = context;
        // Obtained once here; getView inflates every new cell through it.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 设置要显示的数据。
     * 
     * @param familyMembers
     *           显示家庭成员列表。
     */
    public void setFamilyMembers(List<FamilyMember> familyMembers) {
        // Copies the entries into the adapter's own list, so later changes to the caller's list do
        // not reach the grid, though the member objects themselves are shared. A null list leaves
        // the grid empty. Nothing here notifies the grid, so the caller must call
        // notifyDataSetChanged afterwards for it to redraw.
        this.familyMembers.clear();
        if (familyMembers != null) {
            // Null elements are kept, and getView draws them as invisible cells.
            this.familyMembers.addAll(familyMembers);
        }
    }
    
    public void setOnFamilyMemberClickedListener(OnFamilyMemberClickedListener listener) {
        onFamilyMemberClickedListener = listener;
    }
    
    public void setOnFamilyMemberLongClickedListener(OnFamilyMemberLongClickedListener listener) {
        onFamilyMemberLongClickedListener = listener;
    }

    @Override
    public int getCount() {
        return familyMembers.size();
    }

    @Override
    public Object getItem(int position) {
        return familyMembers.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position doubles as the id, so ids follow positions and change when the list is
        // replaced with a different order.
        return (long) position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // LinkedList.get throws IndexOutOfBoundsException outside 0 to getCount() minus one; the
        // grid only asks for positions below getCount().
        final FamilyMember item = familyMembers.get(position);
        
        ViewHolder viewHolder;
        
        // A recycled cell already carries its ViewHolder as its tag, so the findViewById lookups
        // run once per inflated cell. Because cells are reused, each branch below resets every
        // view it touches; otherwise the previous member's image, icon or name would still show.
        if(view == null) {
            view = inflater.inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.grid = (LinearLayout) view.findViewById(R.id.grid);
            viewHolder.headerMask = (ImageView)view.findViewById(R.id.header_mask);
            viewHolder.headerBackground = (ImageView)view.findViewById(R.id.header_background);
            viewHolder.headerImage = (ImageView)view.findViewById(R.id.header);
            viewHolder.headerAction = (ImageView)view.findViewById(R.id.header_action);
            viewHolder.nameText = (TextView)view.findViewById(R.id.name);
            
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        
        if(item == null) {
            // INVISIBLE rather than GONE keeps the cell's space, so the members after a null entry
            // stay in their grid slots.
            viewHolder.grid.setVisibility(View.INVISIBLE);
            viewHolder.grid.setOnClickListener(null);
            
            viewHolder.nameText.setText("");
        } else {
            viewHolder.grid.setVisibility(View.VISIBLE);
            
            // Reset first because a recycled cell may still show the previous member's image;
            // clearing the tag also makes any load still pending for this ImageView drop its
            // result in displayImage.
            viewHolder.headerImage.setVisibility(View.GONE);
            viewHolder.headerImage.setTag(null);
            // A resource id takes precedence over a URL: for a member with both set, the drawable
            // is shown and no download starts.
            if(item.isHeaderImageResourceIdSetted()) {
                viewHolder.headerImage.setVisibility(View.VISIBLE);
                viewHolder.headerImage.setImageResource(item.getHeaderImageResourceId());
            } else {
                String headerImageUrl = item.getHeaderImageUrl();
                // A null, empty or whitespace-only URL leaves the image hidden, for example "   "
                // trims to "" and fails this test.
                if(headerImageUrl != null && !"".equals(headerImageUrl.trim())) {
                    viewHolder.headerImage.setVisibility(View.VISIBLE);
                    viewHolder.headerImage.setTag(headerImageUrl);
                    
                    // The configuration is used only if the loader is not yet initialised; the
                    // handler and watcher are null, so the bitmap is shown unchanged.
                    displayImage(headerImageUrl, viewHolder.headerImage, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
                }
            }
            
            // The decision rests on the set flag, not on the id's value; the else branch hides the
            // icon so a recycled cell does not keep the previous member's icon.
            if(item.isHeaderActionImageResourceIdSetted()) {
                viewHolder.headerAction.setVisibility(View.VISIBLE);
                viewHolder.headerAction.setImageResource(item.getHeaderActionImageResourceId());
            } else {
                viewHolder.headerAction.setVisibility(View.GONE);
            }
            
            // Any non-null nickname wins, even an empty one: a nickname of "" together with a
            // Chinese name shows an empty label.
            if(item.getNickname() != null) {
                viewHolder.nameText.setText(item.getNickname());
            } else if(item.getChineseName() != null) {
                viewHolder.nameText.setText(item.getChineseName());
            } else {
                // Cleared so that a recycled cell does not keep the previous member's name.
                viewHolder.nameText.setText("");
            }
            
            // Dims the cell when the finger goes down. Returning false passes the event on, so
            // click and long click still fire; lifting or cancelling the touch, and those handlers,
            // restore full alpha.
            viewHolder.grid.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.8f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        break;
                    }
                    return false;
                }
            });
            
            // position is captured for this binding, so when the cell is recycled and bound again
            // its new listener reports the new position.
            viewHolder.grid.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    view.setAlpha(1.0f);
                    if(onFamilyMemberClickedListener != null) {
                        onFamilyMemberClickedListener.onClick(view, position);
                    }
                }
                
            });
            
            viewHolder.grid.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    view.setAlpha(1.0f);
                    // With no listener this returns false, so the press is not consumed and
                    // Android also delivers a click when the finger lifts.
                    return onFamilyMemberLongClickedListener != null ?
                            onFamilyMemberLongClickedListener.onLongClick(view, position) :
                            false;
                }
                
            });
        }
        
        return view;
    }
    
    /**
     * Holds the child views of one inflated cell and is stored as the cell's tag, so recycled
     * cells skip the view lookups.
     */
    private class ViewHolder {
        private LinearLayout grid;
        private ImageView headerMask;
        private ImageView headerBackground;
        private ImageView headerImage;
        private ImageView headerAction;
        private TextView nameText;
    }

    /**
     * 销毁方法。
     */
    public void destroyAll() {
        // ImageLoader.getInstance() is the process-wide singleton that other screens still use, so
        // only its memory cache is cleared. Does nothing if it was never initialised.
        if(imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }
    }
    
    /**
     * 显示图片。
     * 
     * @param url
     *            网络图片的url。
     * @param targetImage
     *            目标ImageView。
     * @param imageLoaderConfiguration
     *            图片载入配置。
     * @param displayImageOptions
     *            图片显示配置。
     * @param handler
     *            图像处理器。
     * @param loadWatcher
     *            图像装载监控器。
     */
    private void displayImage(String url, final ImageView targetImage, ImageLoaderConfiguration imageLoaderConfiguration, DisplayImageOptions displayImageOptions, final ImageHandler handler, final ImageLoadWatcher loadWatcher) {
        // Initialises the process-wide loader only on first use; on later calls the configuration
        // argument is ignored.
        if(imageLoader == null || !imageLoader.isInited()) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(imageLoaderConfiguration);
        }
        
        // The tag records which URL this ImageView now expects; onLoadingComplete compares the
        // finished URI against it.
        targetImage.setTag(url);
        
        // loadImage works asynchronously and is not bound to the view, so the bitmap is set by
        // hand in the callback below.
        imageLoader.loadImage(url, displayImageOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // If the ImageView has been rebound since the request, for example recycled for a
                // member with another URL or with a resource image and a null tag, the tag no
                // longer equals this URI and the late bitmap is discarded.
                if(imageUri.equals(targetImage.getTag())) {
                    if(handler != null) {
                        // The handler may replace the bitmap before it is shown; getView passes
                        // null, so calls from there take the else branch.
                        Bitmap handledImage = handler.handle(loadedImage);
                        targetImage.setImageBitmap(handledImage);
                    } else {
                        targetImage.setImageBitmap(loadedImage);
                    }
                    
                    if(loadWatcher != null) {
                        loadWatcher.onLoadCompleted();
                    }
                }
            }
            
        });
        
    }
    
    /**
     * 获取图片载入配置。
     * 
     * @return 图片载入配置。
     */
    private ImageLoaderConfiguration getImageLoaderConfiguration() {
        // A new configuration is built on each call, but ImageLoader reads it only when init runs.
        ImageLoaderConfiguration.Builder buidler = new ImageLoaderConfiguration.Builder(context);
        
        // Decoded bitmaps held in memory are limited to 340 by 320 pixels.
        buidler.memoryCacheExtraOptions(340, 320);
        // One download thread at priority Thread.NORM_PRIORITY - 2, which is 5 - 2 = 3, below the
        // default, so image work competes less with other threads.
        buidler.threadPoolSize(1);
        buidler.threadPriority(Thread.NORM_PRIORITY - 2);
        
        buidler.denyCacheImageMultipleSizesInMemory();
        // The frequency-limited cache is capped at 2 * 1024 * 1024 = 2,097,152 bytes; the next
        // line sets the same figure.
        buidler.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024));
        buidler.memoryCacheSize(2 * 1024 * 1024); //2M
        
        // LIFO starts the most recently requested image first, which favours the cells that have
        // just scrolled into view over ones already scrolled past.
        buidler.tasksProcessingOrder(QueueProcessingType.LIFO);
        
        // Connect timeout 5 * 1000 = 5,000 ms and read timeout 30 * 1000 = 30,000 ms for each
        // download.
        buidler.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000));
        
        return buidler.build();
    }
    
    /**
     * 获取显示图片种类的配置。
     * 
     * @return 显示图片配置。
     */
    private DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        
        builder.showImageOnLoading(R.drawable.ic_local_image_loading);
        builder.showImageOnFail(R.drawable.ic_local_image_load_failed);
        // Downloaded images are kept on disk, and EXIF data such as orientation is taken into
        // account when decoding.
        builder.resetViewBeforeLoading(true).cacheOnDisk(true).considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        // Bitmaps loaded with these options are not put in the memory cache, so a repeat load is
        // read back from disk.
        builder.cacheInMemory(false);
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency; for example a 340 by
        // 320 bitmap takes 340 * 320 * 2 = 217,600 bytes.
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        
        return builder.build();
    }
    
    /**
     * 
     * 类名称：FamilyMemberGridAdapter.FamilyMember<br> 
     * 类描述：家庭成员。<br> 
     * 
     */
    public static class FamilyMember {
        
        /**
         * 用户ID。
         */
        private int userId;
        /**
         * 排序值。
         */
        private int sort;
        /**
         * 分值。
         */
        private int score;
        /**
         * 中文名。
         */
        private String chineseName;
        /**
         * 昵称。
         */
        private String nickname;
        /**
         * 手机号。
         */
        private String mobile;

        /**
         * 头像。
         */
        private String headerImageUrl;
        /**
         * 内部头像。
         */
        private int headerImageResourceId;
        /**
         * 头像内部资源设置完成标识。
         */
        private boolean headerImageResourceIdSetted = false;
        /**
         * Icon drawn in the cell's action slot; setHeaderActionImageResourceId also sets the flag
         * below, so getView can tell a chosen id from the default 0.
         */
        private int headerActionImageResourceId;
        private boolean headerActionImageResourceIdSetted = false;
        private boolean self;

        /**
         * 获取用户ID。
         * 
         * @return 用户ID。
         */
        public int getUserId() {
            return userId;
        }

        /**
         * 设置用户ID。
         * 
         * @param userId
         *            用户ID。
         */
        public void setUserId(int userId) {
            this.userId = userId;
        }

        /**
         * 获取排序值。
         * 
         * @return 排序值。
         */
        public final int getSort() {
            return sort;
        }

        /**
         * 设置排序值。
         * 
         * @param sort
         *            排序值。
         */
        public final void setSort(int sort) {
            this.sort = sort;
        }

        /**
         * 获取分值。
         * 
         * @return 分值。
         */
        public final int getScore() {
            return score;
        }

        /**
         * 设置分值。
         * 
         * @param score
         *            分值。
         */
        public final void setScore(int score) {
            this.score = score;
        }

        /**
         * 获取中文名。
         * 
         * @return 中文名。
         */
        public final String getChineseName() {
            return chineseName;
        }

        /**
         * 设置中文名。
         * 
         * @param chineseName
         *            中文名。
         */
        public final void setChineseName(String chineseName) {
            this.chineseName = chineseName;
        }

        /**
         * 获取昵称。
         * 
         * @return 昵称。
         */
        public final String getNickname() {
            return nickname;
        }

        /**
         * 设置昵称。
         * 
         * @param nickname
         *            昵称。
         */
        public final void setNickname(String nickname) {
            this.nickname = nickname;
        }

        /**
         * 获取手机号。
         * 
         * @return 手机号。
         */
        public final String getMobile() {
            return mobile;
        }

        /**
         * 设置手机号。
         * 
         * @param mobile
         *            手机号。
         */
        public final void setMobile(String mobile) {
            this.mobile = mobile;
        }

        /**
         * 获取头像。
         * 
         * @return 头像。
         */
        public final String getHeaderImageUrl() {
            return headerImageUrl;
        }

        /**
         * 设置头像。
         * 
         * @param headerImageUrl
         *            头像。
         */
        public final void setHeaderImageUrl(String headerImageUrl) {
            this.headerImageUrl = headerImageUrl;
        }
        
        /**
         * 获取内部头像。
         * 
         * @return 内部头像。
         */
        public final int getHeaderImageResourceId() {
            return headerImageResourceId;
        }

        /**
         * 设置内部头像。
         * 
         * @param headerImageResourceId
         *            内部头像。
         */
        public final void setHeaderImageResourceId(int headerImageResourceId) {
            this.headerImageResourceId = headerImageResourceId;
            // The flag stays true from now on and nothing clears it, so this member keeps showing
            // the resource image even if a URL is set later.
            headerImageResourceIdSetted = true;
        }
        
        /**
         * 内部头像资源是否设置完成。
         * 
         * @return 内部头像资源设置完成标识。
         */
        public final boolean isHeaderImageResourceIdSetted() {
            return headerImageResourceIdSetted;
        }

        public int getHeaderActionImageResourceId() {
            return headerActionImageResourceId;
        }

        public void setHeaderActionImageResourceId(int headerActionImageResourceId) {
            this.headerActionImageResourceId = headerActionImageResourceId;
            // As with the header image, nothing resets this flag, so once an id is set getView
            // always shows the action icon.
            this.headerActionImageResourceIdSetted = true;
        }

        public boolean isHeaderActionImageResourceIdSetted() {
            return headerActionImageResourceIdSetted;
        }

        /**
         * 是否自己。
         * 
         * @return 是否自己。
         */
        public final boolean isSelf() {
            return self;
        }

        /**
         * 设置是否自己。
         * 
         * @param self
         *            是否自己。
         */
        public final void setSelf(boolean self) {
            this.self = self;
        }
        
    }
    
    /**
     * 
     * 类名称：FamilyMemberGridAdapter.OnFamilyMemberClickedListener<br>
     * 类描述：家庭成员单击事件监听器。<br>
     * 
     */
    public interface OnFamilyMemberClickedListener {
        
        /**
         * 单击事件处理方法。
         * 
         * @param view
         *             单击的View。
         * @param position
         *             单击项的下标。
         */
        public void onClick(View view, int position);
        
    }
    
    /**
     * 
     * 类名称：FamilyMemberGridAdapter.OnFamilyMemberLongClickedListener<br>
     * 类描述：家庭成员长按事件监听器。<br>
     * 
     */
    public interface OnFamilyMemberLongClickedListener {
        
        /**
         * 长按事件处理方法。
         * 
         * @param view
         *             长按住的View。
         * @param position
         *             长按住项的下标。
         * @return 是否继续处理事件。
         */
        public boolean onLongClick(View view, int position);
        
    }

}
