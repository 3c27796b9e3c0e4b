/*
 * Runs a one-to-one chat screen on top of an EMChatManager conversation. The inner MessageAdapter
 * draws text, image and voice bubbles and plays voice clips, and the input bar builds new text,
 * image and voice messages. Each outgoing message is an IMMessage carrying the route fixed in
 * onCreate. It goes through ChatMessageSendOptimizedService.sendIMMessage, and the EMMessage that
 * comes back is added to the shared conversation before the adapter redraws. The conversation is
 * reloaded from several places: the new-message broadcast, a repeating task that watches the
 * service's last sent and last post times, onResume, and a successful forward. Lifecycle callbacks
 * pause and stop recording, playback and reloading, and onDestroy releases them.
 */
package com.talrerio.health.patient;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.FileUtils;
import cn.trinea.android.common.util.TimeUtils;
import cn.trinea.android.common.view.DropDownListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.talrerio.health.patient.adapter.SimpleTextAdapter;
import com.talrerio.health.patient.base.image.ImageHandler;
import com.talrerio.health.patient.base.image.ImageLoadWatcher;
import com.talrerio.health.patient.base.toolbox.BitmapTool;
import com.talrerio.health.patient.base.toolbox.VolleyTool;
import com.talrerio.health.patient.fragment.TabConsultFragment;
import com.talrerio.health.patient.local.UserSpec;
import com.talrerio.health.patient.obj.IMMessage;
import com.talrerio.health.patient.obj.IMRoute;
import com.talrerio.health.patient.obj.IMUser;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher and OnEditorActionListener itself, so the message field reports to
 * onTextChanged and onEditorAction on this activity.
 */
public class ChatActivity extends LocalTopBarActivity implements TextWatcher, TextView.OnEditorActionListener {
	/**
	 * Every row is reported disabled, so the ListView routes no item clicks and all interaction
	 * comes from listeners set on the bubble views in getView. The adapter also owns voice
	 * playback: one MediaPlayer, the message being played, the icon view that animates for it, and
	 * the voicePlaying flag.
	 */
	private class MessageAdapter extends BaseAdapter {

        /**
         * Set once in the constructor and never reassigned; every count, item and timestamp lookup
         * reads this instance.
         */
        private EMConversation conversation;

        private LayoutInflater inflater;

        /**
         * Message whose clip was last started; handleVoiceClick compares its id with the tapped
         * message to tell "stop" from "switch to another clip".
         */
        private EMMessage currentVoiceMessage;

        /**
         * Bubble icon that animates during playback; stopVoicePlay puts its static drawable back.
         */
        private ImageView currentTargetStatusView;

        /**
         * The one player reused for every clip through reset() in startVoicePlay; only
         * releaseAllResources releases it.
         */
        private MediaPlayer mediaPlayer;

        /**
         * True from mediaPlayer.start() until stopVoicePlay finishes; startVoicePlay does nothing
         * while it is set.
         */
        private boolean voicePlaying;

        /**
         * Besides storing its inputs, the constructor sets the player to the music stream and
         * switches the AudioManager to normal mode with the speakerphone on, so clips play through
         * the loudspeaker. AudioManager mode and speakerphone are device-wide settings, not
         * settings of this player.
         */
        public MessageAdapter(Context context, EMConversation conversation) {
        	this.voicePlaying = false;
        	this.mediaPlayer = new MediaPlayer();
            this.inflater = LayoutInflater.from(context);
            this.conversation = conversation;
            this.targetImageSize = new ImageSize(240, 240);

            // 修改声音的模式
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        /**
         * Called from onDestroy; a released MediaPlayer can't be used again, so no clip may be
         * started after this.
         */
        public void releaseAllResources() {
        	this.mediaPlayer.release();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Both methods return false for every row, which keeps list selection highlighting off and
         * leaves taps to the bubble listeners.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Rows map one to one onto the conversation's messages by index, so addMessage or
         * removeMessage on it shows up after notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return conversation.getMsgCount();
        }

        @Override
        public Object getItem(int position) {
            return conversation.getMessage(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids shift whenever older messages are loaded at the
            // top.
            return position;
        }

        /**
         * One flag per message, saying whether a time header is drawn above it; getView rebuilds
         * the list on each call.
         */
        private List<Boolean> timestampsRequired = new ArrayList<Boolean>();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A message gets a header when it is at least 300000 ms (five minutes) from the
        	// message directly before it; the first message is compared with 0, so it effectively
        	// always gets one. With messages at 10:00, 10:03 and 10:09, the flags are true, false
        	// (180000 ms gap) and true (360000 ms gap). Because each message is compared only with
        	// its neighbour, a steady chat at 10:00, 10:04 and 10:08 shows a single header.
        	timestampsRequired.clear();
        	List<EMMessage> allMessages = conversation.getAllMessages();
        	long ts = 0L;
        	if (allMessages != null) {
        		for (EMMessage msg : allMessages) {
        			if (Math.abs(msg.getMsgTime() - ts) >= 300000) {
        				timestampsRequired.add(true);
        			} else {
        				timestampsRequired.add(false);
        			}
        			ts = msg.getMsgTime();
        		}
        	}
        	
            final EMMessage message = conversation.getMessage(position);
            ViewHolder viewHolder;
            // A new row is inflated only when no recycled view is offered; its child views are
            // looked up once and kept in a ViewHolder tag, and a recycled row reads them back from
            // that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_im_chat, null);
                viewHolder = new ViewHolder();
                viewHolder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);

                viewHolder.receiveLayout = (LinearLayout) convertView.findViewById(R.id.receive);
                viewHolder.sendLayout = (LinearLayout) convertView.findViewById(R.id.send);

                viewHolder.remoteHeader = (ImageView) convertView.findViewById(R.id.remote_header);
                viewHolder.receiveChat = (FrameLayout) convertView.findViewById(R.id.receive_chat);
                viewHolder.receiveText = (LinearLayout) convertView.findViewById(R.id.receive_text);
                viewHolder.receiveTextView = (TextView) convertView.findViewById(R.id.receive_text_view);
                viewHolder.receiveImage = (ImageView) convertView.findViewById(R.id.receive_image);
                viewHolder.receiveVoice = (ImageView) convertView.findViewById(R.id.receive_voice);
                viewHolder.receiveStatus = (TextView) convertView.findViewById(R.id.receive_status);
                viewHolder.receiveExtraStatus = (TextView) convertView.findViewById(R.id.receive_extra_status);

                viewHolder.localHeader = (ImageView) convertView.findViewById(R.id.local_header);
                viewHolder.sendChat = (FrameLayout) convertView.findViewById(R.id.send_chat);
                viewHolder.sendText = (LinearLayout) convertView.findViewById(R.id.send_text);
                viewHolder.sendTextView = (TextView) convertView.findViewById(R.id.send_text_view);
                viewHolder.sendImage = (ImageView) convertView.findViewById(R.id.send_image);
                viewHolder.sendVoice = (ImageView) convertView.findViewById(R.id.send_voice);
                viewHolder.sendStatus = (TextView) convertView.findViewById(R.id.send_status);
                viewHolder.sendExtraStatus = (TextView) convertView.findViewById(R.id.send_extra_status);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The index into the flags assumes getAllMessages and getMessage(position) walk the
            // same ordered list.
            if (timestampsRequired.get(position)) {
            	viewHolder.timestamp.setVisibility(View.VISIBLE);
            	viewHolder.timestamp.setText(formatTime(message.getMsgTime()));
            } else {
            	viewHolder.timestamp.setVisibility(View.GONE);
            }
            
            // Each row holds both a send half and a receive half; the message direction decides
            // which one is visible.
            if (EMMessage.Direct.SEND == message.direct) {
                viewHolder.receiveLayout.setVisibility(View.GONE);
                viewHolder.sendLayout.setVisibility(View.VISIBLE);
                // Rows are recycled, so every field one message type fills is cleared for the
                // others: the extra status text here, and below the content views and the bubble
                // click listener.
                viewHolder.sendExtraStatus.setText("");
                
                try {
                	// The send status is looked up in the service by sender id and message id.
                	// Created shows nothing. Failed shows the failure label only once failedTimes
                	// reaches 5. In-progress, and every other case, shows the sending label. A
                	// message that has Failed 3 times therefore still reads as sending.
                	IMMessage.Status status = ChatMessageSendOptimizedService.getIMMessageStatus(ChatActivity.this, message.getFrom(), message.getMsgId());
                	int failedTimes = ChatMessageSendOptimizedService.getIMMessageFailedTimes(ChatActivity.this, message.getFrom(), message.getMsgId());
                	if (IMMessage.Status.Created == status) {
                		viewHolder.sendStatus.setText("");
                	} else if (IMMessage.Status.Failed == status && failedTimes >= 5) {
                		viewHolder.sendStatus.setText("发送失败");
                	} else if (IMMessage.Status.InProgress == status) {
                		viewHolder.sendStatus.setText("发送中");
                	} else {
                		viewHolder.sendStatus.setText("发送中");
                	}
                } catch (SQLException e) {
                	toolbox.error(ChatActivity.this, "", e);
                }
                
                // A long press on a sent bubble opens the copy/forward/delete dialog for this
                // message.
                viewHolder.sendChat.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openMessageOperationsList(message);
						return true;
					}
                });

                // All three content views are hidden and the click listener is cleared; the branch
                // for the message type then turns on only what it needs.
                viewHolder.sendImage.setVisibility(View.GONE);
                viewHolder.sendVoice.setVisibility(View.GONE);
                viewHolder.sendText.setVisibility(View.GONE);
                viewHolder.sendChat.setOnClickListener(null);
                if (EMMessage.Type.TXT == message.getType()) {
                    TextMessageBody textMessageBody = (TextMessageBody) message.getBody();
                    viewHolder.sendText.setVisibility(View.VISIBLE);
                    viewHolder.sendTextView.setText(textMessageBody.getMessage());
                } else if (EMMessage.Type.IMAGE == message.getType()) {
                    final ImageMessageBody imageMessageBody = (ImageMessageBody) message.getBody();
                    viewHolder.sendImage.setVisibility(View.VISIBLE);

                    try {
                    	if (!toolbox.isEmptyString(imageMessageBody.getLocalUrl())) {
                    		final String url = "file://" + imageMessageBody.getLocalUrl();
                    		viewHolder.sendImage.setTag(url);
                    		// Passes the activity's downscaling handler, which fits the image
                    		// within 320 px, and the watcher that scrolls to the bottom once
                    		// loading ends.
                    		displayImage(url, viewHolder.sendImage, getImageLoaderConfiguration(), getDisplayImageOptions(), defaultImageHandler, defaultImageLoadWatcher);
                    		viewHolder.sendChat.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									displayImageInNewWindow(url);
								}
							});
                    	} else if (!toolbox.isEmptyString(imageMessageBody.getRemoteUrl())) {
                    		final String url = imageMessageBody.getRemoteUrl();
                    		viewHolder.sendImage.setTag(url);
                    		displayImage(url, viewHolder.sendImage, getImageLoaderConfiguration(), getDisplayImageOptions(), defaultImageHandler, defaultImageLoadWatcher);
                    		viewHolder.sendChat.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									displayImageInNewWindow(url);
								}
							});
                    	}
                    } catch (Exception e) {
                    	toolbox.error(ChatActivity.this, "", e);
                    	viewHolder.sendImage.setImageResource(R.drawable.ic_local_image_load_failed);
                    }
                } else if (EMMessage.Type.VOICE == message.getType()) {
                    // Voice bubbles start on the static icon; the length is shown in the extra
                    // status view followed by two apostrophes as a duration mark.
                    final VoiceMessageBody voiceMessageBody = (VoiceMessageBody) message.getBody();
                    viewHolder.sendVoice.setVisibility(View.VISIBLE);
                    viewHolder.sendVoice.setImageResource(R.drawable.chatto_voice_playing);
                    viewHolder.sendExtraStatus.setText(voiceMessageBody.getLength() + "''");
                    // Held in a final local so the click listener animates the icon of this row.
                    final ImageView targetStatusView = viewHolder.sendVoice;
                    viewHolder.sendChat.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            handleVoiceClick(message, targetStatusView);
						}
					});
                }

                // 本地头像
            	viewHolder.localHeader.setImageResource(R.drawable.ic_header_default);
            	// The own avatar is first reset to the default so a recycled row never shows
            	// another picture while the URL loads; the URL is read from preferences on every
            	// call.
            	String selfHeaderImageUrl = getSelfHeaderImageUrl();
            	if (!toolbox.isEmptyString(selfHeaderImageUrl)) {
            		viewHolder.localHeader.setTag(selfHeaderImageUrl);
            		displayImage(selfHeaderImageUrl, viewHolder.localHeader, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
            	} else {
            		viewHolder.localHeader.setImageResource(R.drawable.ic_header_default);
            	}
            	viewHolder.localHeader.setOnClickListener(null);
            } else {
                viewHolder.receiveLayout.setVisibility(View.VISIBLE);
                viewHolder.sendLayout.setVisibility(View.GONE);
                viewHolder.receiveExtraStatus.setText("");
                
                // 远程头像
            	viewHolder.remoteHeader.setImageResource(R.drawable.ic_header_default);
            	// The remote avatar is chosen in order: the header URL from the intent, then a
            	// drawable id from the intent (0 means none), then the default drawable.
            	if (!toolbox.isEmptyString(targetHeaderUrl)) {
            		viewHolder.remoteHeader.setTag(targetHeaderUrl);
            		displayImage(targetHeaderUrl, viewHolder.remoteHeader, getImageLoaderConfiguration(), getDisplayImageOptions(), null, null);
            	} else if (targetDefaultHeaderId != 0) {
            		viewHolder.remoteHeader.setImageResource(targetDefaultHeaderId);
            	} else {
            		viewHolder.remoteHeader.setImageResource(R.drawable.ic_header_default);
            	}
            	// Tapping the other party's avatar opens ExpertPrivateDoctorDetailActivity,
            	// passing targetId under the key "doctorId".
            	viewHolder.remoteHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
	            		Bundle bundle = new Bundle();
	            		bundle.putString("doctorId", targetId);
	            		toolbox.startActivity(ChatActivity.this, ExpertPrivateDoctorDetailActivity.class, bundle);
					}
				});

            	viewHolder.receiveChat.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openMessageOperationsList(message);
						return true;
					}
                });

                // Same reset as on the send side, so a recycled row doesn't keep a view or
                // listener from a different message type.
                viewHolder.receiveText.setVisibility(View.GONE);
                viewHolder.receiveImage.setVisibility(View.GONE);
                viewHolder.receiveVoice.setVisibility(View.GONE);
                viewHolder.receiveChat.setOnClickListener(null);

                if (EMMessage.Type.TXT == message.getType()) {
                    TextMessageBody textMessageBody = (TextMessageBody) message.getBody();
                    viewHolder.receiveText.setVisibility(View.VISIBLE);
                    viewHolder.receiveTextView.setText(textMessageBody.getMessage());
                } else if (EMMessage.Type.IMAGE == message.getType()) {
                    final ImageMessageBody imageMessageBody = (ImageMessageBody) message.getBody();
                    viewHolder.receiveImage.setVisibility(View.VISIBLE);
                    
                    try {
	                    // Received images try the remote URL first and the local copy second; only
	                    // the local-copy branch sets a tap handler that opens the viewer.
	                    if (!toolbox.isEmptyString(imageMessageBody.getRemoteUrl())) {
	                    	final String url = imageMessageBody.getRemoteUrl();
	                		viewHolder.receiveImage.setTag(url);
	                		displayImage(url, viewHolder.receiveImage, getImageLoaderConfiguration(), getDisplayImageOptions(), defaultImageHandler, defaultImageLoadWatcher);
	                    } else if (!toolbox.isEmptyString(imageMessageBody.getLocalUrl())) {
	                    	final String url = "file://" + imageMessageBody.getLocalUrl();
	                		viewHolder.receiveImage.setTag(url);
	                    	displayImage(url, viewHolder.receiveImage, getImageLoaderConfiguration(), getDisplayImageOptions(), defaultImageHandler, defaultImageLoadWatcher);
	                    	viewHolder.receiveChat.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									displayImageInNewWindow(url);
								}
							});
	                    }
                    } catch (Exception e) {
                    	toolbox.error(ChatActivity.this, "", e);
                    	viewHolder.receiveImage.setImageResource(R.drawable.ic_local_image_load_failed);
                    }
                } else if (EMMessage.Type.VOICE == message.getType()) {
                    final VoiceMessageBody voiceMessageBody = (VoiceMessageBody) message.getBody();
                    viewHolder.receiveVoice.setVisibility(View.VISIBLE);
                    viewHolder.receiveVoice.setImageResource(R.drawable.chatfrom_voice_playing);
                    viewHolder.receiveExtraStatus.setText(voiceMessageBody.getLength() + "''");
                    final ImageView targetStatusView = viewHolder.receiveVoice;
                    viewHolder.receiveChat.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
                            handleVoiceClick(message, targetStatusView);
						}
					});
                }
            }
            return convertView;
        }

        /**
         * Frame animation of the bubble currently playing; it stays null until the first
         * successful playback.
         */
        private AnimationDrawable animation;

        private final int voicesFromPlaying[] = { R.drawable.chatfrom_voice_playing_f1, R.drawable.chatfrom_voice_playing_f2, R.drawable.chatfrom_voice_playing_f3 };

        private final int voicesToPlaying[] = { R.drawable.chatto_voice_playing_f1, R.drawable.chatto_voice_playing_f2, R.drawable.chatto_voice_playing_f3 };

        private final int voicesFromDefault = R.drawable.chatfrom_voice_playing;

        private final int voicesToDefault = R.drawable.chatto_voice_playing;

        /**
         * A tap on the clip that is playing stops it. A tap on a different clip while one plays
         * stops the first and starts the new one. With nothing playing, the tapped clip starts.
         * stopVoicePlay must run before startVoicePlay, because startVoicePlay ignores calls while
         * voicePlaying is true.
         */
        private void handleVoiceClick(EMMessage message, ImageView targetStatusView) {
            if (voicePlaying) {
                stopVoicePlay();
                // Null-safe, so a missing current message counts as "different" and the tapped
                // clip starts.
                String playingMsgId = currentVoiceMessage != null ? currentVoiceMessage.getMsgId() : null;
                if (!message.getMsgId().equals(playingMsgId)) {
                    startVoicePlay(message, targetStatusView);
                }
            } else {
                startVoicePlay(message, targetStatusView);
            }
        }

        /**
         * The file path depends on direction and status. Sent messages always use their local
         * file, and received ones only when their status is SUCCESS. An in-progress download just
         * shows a toast. A failed one shows the same toast and starts a background fetch, and when
         * the fetch finishes the list redraws. In those last two cases filePath stays null, so
         * nothing plays on this tap and the user has to tap again.
         */
        private void startVoicePlay(final EMMessage message, ImageView targetStatusView) {
            if (!voicePlaying) {
                VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
                String filePath = null;
                if (message.direct == EMMessage.Direct.SEND) {
                    filePath = voiceBody.getLocalUrl();
                } else if (message.status == EMMessage.Status.SUCCESS) {
                    filePath = voiceBody.getLocalUrl();
                } else if (message.status == EMMessage.Status.INPROGRESS) {
                	displayToast("正在打开语音", Toast.LENGTH_SHORT);
                } else if (message.status == EMMessage.Status.FAIL) {
                	displayToast("正在打开语音", Toast.LENGTH_SHORT);
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            EMChatManager.getInstance().asyncFetchMessage(message);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            // Refers to the activity's adapter field, which is this adapter, so
                            // the row redraws with the status left by the fetch.
                            adapter.notifyDataSetChanged();
                        }
                    }.execute();
                }
                // Playback starts only when the path points at an existing regular file; otherwise
                // the tap has no effect.
                if (filePath != null) {
                	File file = new File(filePath);
                	if (file.exists() && file.isFile()) {
                		// Recorded before preparing so stopVoicePlay knows which icon to restore
                		// and which direction's drawable to use.
                		this.currentVoiceMessage = message;
                		this.currentTargetStatusView = targetStatusView;
                		
                		try {
                			// A reused MediaPlayer must be back in its idle state before
                			// setDataSource, which reset() guarantees; prepare() is synchronous,
                			// which suits local files.
                			mediaPlayer.reset();
                			mediaPlayer.setDataSource(ChatActivity.this, Uri.fromFile(file));
                			mediaPlayer.prepare();
                		} catch (IOException e) {
                			e.printStackTrace();
                			return;
                		}
                		// At the natural end of a clip the player is stopped and stopVoicePlay
                		// restores the icon and clears the flag, the same path a second tap takes.
                		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                            	mediaPlayer.stop();
                                stopVoicePlay();
                            }
                        });
                		this.voicePlaying = true;
                		mediaPlayer.start();

                		// The icon gets an animation-list drawable for its direction, and
                		// getDrawable() is cast to AnimationDrawable and started. Both anim
                		// resources must therefore be animation lists, or the cast fails.
                		if (message.direct == EMMessage.Direct.RECEIVE) {
                			targetStatusView.setImageResource(R.anim.voice_from_icon);
                		} else {
                			targetStatusView.setImageResource(R.anim.voice_to_icon);
                		}
                		targetStatusView.invalidate();

                		animation = (AnimationDrawable) targetStatusView.getDrawable();
                		animation.start();
                	}
                }
            }
        }

        /**
         * Does nothing unless a clip is playing; it also returns early, with the flag still set,
         * if the message, the icon view or the animation is missing. All three are set by a
         * successful startVoicePlay.
         */
        private void stopVoicePlay() {
            if (voicePlaying) {
            	if (currentVoiceMessage == null) {
            		return;
            	}
            	if (currentTargetStatusView == null) {
            		return;
            	}
            	if (animation == null) {
            		return;
            	}
            	
                animation.stop();
                // Puts back the static incoming or outgoing icon that matches the direction of the
                // message that was playing.
                if (currentVoiceMessage.direct == EMMessage.Direct.RECEIVE) {
                    currentTargetStatusView.setImageResource(R.drawable.chatfrom_voice_playing);
                } else {
                    currentTargetStatusView.setImageResource(R.drawable.chatto_voice_playing);
                }
                
                if (mediaPlayer != null) {
                	mediaPlayer.stop();
                }
                this.voicePlaying = false;
                // Clears the flag, then redraws the list so recycled rows show static icons.
                this.notifyDataSetChanged();
            }
        }

        /**
         * Cached child views of row_im_chat. Both halves exist in every row; getView shows one and
         * hides the other.
         */
        private class ViewHolder {
            private TextView timestamp;

            private LinearLayout receiveLayout;

            private LinearLayout sendLayout;

            private ImageView remoteHeader;

            private FrameLayout receiveChat;

            private LinearLayout receiveText;

            private TextView receiveTextView;

            private ImageView receiveImage;

            private ImageView receiveVoice;

            private TextView receiveStatus;

            private TextView receiveExtraStatus;

            private ImageView localHeader;

            private FrameLayout sendChat;

            private LinearLayout sendText;

            private TextView sendTextView;

            private ImageView sendImage;

            private ImageView sendVoice;

            private TextView sendStatus;

            private TextView sendExtraStatus;

        }

        private ImageSize targetImageSize = null;

        /**
         * Stops any clip first so audio doesn't keep playing behind the viewer, then opens
         * ImageViewActivity with the URL under "imageUrl" and a slide animation.
         */
        private void displayImageInNewWindow(String imageUrl) {
        	stopVoicePlay();
        	
        	// 显示查看图片窗口
        	Bundle bundle = new Bundle();
        	bundle.putString("imageUrl", imageUrl);
        	toolbox.startActivity(ChatActivity.this, ImageViewActivity.class, bundle, R.anim.in_from_right, R.anim.out_to_left);
        }
        
		/**
		 * Returns the today or yesterday prefix followed by HH:mm when the message's calendar date
		 * matches today or the date 24 hours ago; any older message shows only yyyy-MM-dd with no
		 * time. At 00:10, a message from 23:50 of the previous day matches the date of now minus
		 * 24 hours and shows the yesterday prefix with 23:50. A message from two days back shows
		 * just its date.
		 */
		private String formatTime(long timeMillis) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			long now = System.currentTimeMillis();
			long yesterdayNow = now - 24 * 60 * 60 * 1000;
			String todayDate = TimeUtils.getTime(now, dateFormat);
			String yesterdayDate = TimeUtils.getTime(yesterdayNow, dateFormat);
			String targetTimeDate = TimeUtils.getTime(timeMillis, dateFormat);
			
			if (targetTimeDate.equals(todayDate)) {
				targetTimeDate = "今天" + TimeUtils.getTime(timeMillis, timeFormat);
			} else if (targetTimeDate.equals(yesterdayDate)) {
				targetTimeDate = "昨天" + TimeUtils.getTime(timeMillis, timeFormat);
			}
			return targetTimeDate;
		}
	}

    /**
     * A new options object is built on each call. It sets the loading and failure placeholders and
     * clears the view before loading so recycled rows don't flash an old image. It also turns on
     * disk and memory caching and applies EXIF orientation. RGB_565 uses 2 bytes per pixel instead
     * of ARGB_8888's 4.
     */
    private DisplayImageOptions getDisplayImageOptions() {
    	return new DisplayImageOptions.Builder()
    		.showImageOnLoading(R.drawable.ic_local_image_loading)
			.showImageOnFail(R.drawable.ic_local_image_load_failed)
	    	.resetViewBeforeLoading(true)
	    	.cacheOnDisk(true)
	    	.considerExifParams(true)
	    	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
	    	.cacheInMemory(true)
	    	.bitmapConfig(Bitmap.Config.RGB_565)
	    	.build();
    }
    
    /**
     * Images decoded for the memory cache are capped at 340x320. Loading runs on 3 threads below
     * normal priority, keeps one size per image in a 2 MB frequency-limited memory cache, and
     * works LIFO so the latest request, usually a row just scrolled in, loads first. The
     * downloader uses a 5 s connect timeout and a 30 s read timeout.
     */
    private ImageLoaderConfiguration getImageLoaderConfiguration() {
    	return new ImageLoaderConfiguration.Builder(this)
    		.memoryCacheExtraOptions(340, 320)
    		.threadPoolSize(3)
    		.threadPriority(Thread.NORM_PRIORITY - 2)
    		.denyCacheImageMultipleSizesInMemory()
    		.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
    		.memoryCacheSize(2 * 1024 * 1024)
    		.tasksProcessingOrder(QueueProcessingType.LIFO)
    		.imageDownloader(new BaseImageDownloader(ChatActivity.this, 5 * 1000, 30 * 1000))
    		.build();
    }
    
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	/**
	 * An empty field shows the attachment button and hides the send button; any text reverses
	 * that. The two buttons are never visible together.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (toolbox.isEmptyString(s.toString())) {
			sendNow.setVisibility(View.GONE);
			attachmentSwitcher.setVisibility(View.VISIBLE);
		} else {
			sendNow.setVisibility(View.VISIBLE);
			attachmentSwitcher.setVisibility(View.GONE);
		}
	}

	/**
	 * IME_NULL arrives for an Enter key without an IME action. The handler appends a line break at
	 * the end of the text and moves the cursor there, wherever the cursor was: "abc" with the
	 * cursor after "a" becomes "abc\r\n" with the cursor last. It returns true for every action
	 * id, so no editor action falls through to default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        System.out.println("onEditorAction: " + actionId + ", " + EditorInfo.IME_NULL);
		switch (actionId) {
		case EditorInfo.IME_NULL:
		    String message = toolbox.readText(messageText);
		    messageText.setText(message + "\r\n");
		    messageText.setSelection(messageText.getText().length());
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int ACTION_CHOOSE_LOCAL_IMAGE = 1;
	private static final int ACTION_TAKE_PHOTO = 2;
	private static final int ACTION_MEDICAL_LIBRARY = 3;
	private static final int ACTION_RECORD_VOICE = 4;
	private static final int ACTION_CHAT_FORWARD = 5;
	
	/**
	 * Only RESULT_OK results act. The local-image chooser returns its path in the "filePath"
	 * extra. The medical library does the same, and its path is sent only when it names an
	 * existing file. A successful forward reloads the conversation.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filePath;
		
		switch (requestCode) {
		case ACTION_CHOOSE_LOCAL_IMAGE:
			if (RESULT_OK == resultCode) {
				filePath = null;
				if (data != null) {
					filePath = data.getStringExtra("filePath");
				}
				if (filePath != null) {
					sendImageMessage(filePath);
				}
			}
			break;
		// The camera writes to the file chosen in takePhotoNow and returns no path, so the saved
		// currentPhotoPath is sent instead of anything from data.
		case ACTION_TAKE_PHOTO:
			if (RESULT_OK == resultCode) {
				if (currentPhotoPath != null) {
					sendImageMessage(currentPhotoPath);
				}
			}
			break;
		case ACTION_MEDICAL_LIBRARY:
			if (RESULT_OK == resultCode) {
				filePath = data.getStringExtra("filePath");
				if (filePath != null) {
					File file = new File(filePath);
					if (file.exists() && file.isFile()) {
						sendImageMessage(filePath);
					}
				}
			}
			break;
		case ACTION_CHAT_FORWARD:
			if (RESULT_OK == resultCode) {
				refreshConversation();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Both the back key and the top-bar back button end here: the screen finishes with RESULT_OK
	 * and an intent whose component is TabConsultFragment.
	 */
	private void closeSelf() {
		Intent data = new Intent(this, TabConsultFragment.class);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Tag under which onDestroy cancels this screen's Volley requests.
	 */
	private static final String REQUEST_TAG = ChatActivity.class.getName();

	/**
	 * Name of the scheduled pool that runs ReloadTask; onCreate creates it only if it doesn't
	 * exist yet.
	 */
	private static final String LOCAL_THREAD_POOL_ID = ChatActivity.class.getName();

	private VolleyTool volleyTool = null;
	
	// 追踪更新
	private class ReloadTask implements Runnable {
		/**
		 * Runs on the pool thread about once a second. It only posts an empty message, so the
		 * comparison and any list refresh happen on the handler's thread. While the activity is
		 * paused it posts nothing.
		 */
		@Override
		public void run() {
			if (!reloadTaskPaused) {
				reloadTaskHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Service send and post times seen at the last refresh; both start at 0, so the first tick
	 * after the service has recorded any time triggers a refresh.
	 */
	private long lastSentMillis = 0;
	
	private long lastPostMillis = 0;
	
	/**
	 * Created at field initialisation with the no-argument constructor, so it is bound to the
	 * looper of the thread that builds the activity, which is the main thread.
	 */
	private Handler reloadTaskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Refreshes only when either service time differs from the stored one, then stores
        	// both. If lastSentMillis moves from T1 to T2, one tick refreshes and the following
        	// ticks do nothing until it moves again.
        	if (lastSentMillis != ChatMessageSendOptimizedService.getLastSentMillis() || lastPostMillis != ChatMessageSendOptimizedService.getLastPostMillis()) {
        		refreshConversation();
        		lastSentMillis = ChatMessageSendOptimizedService.getLastSentMillis();
        		lastPostMillis = ChatMessageSendOptimizedService.getLastPostMillis();
        	}
        }
    };
    
    /**
     * Loop guard for the microphone level display: startRecording sets it and stopRecording clears
     * it, which ends the 100 ms repost loop at its next run.
     */
    private boolean micStatusUpdating = false;
    
    private Handler micImageHandler = new Handler();
    
    /**
     * Calls updateMicStatus, which posts this runnable again after 100 ms while recording
     * continues.
     */
    private Runnable micImageStatusUpdater = new Runnable() {
    	@Override
    	public void run() {
    		if (micStatusUpdating) {
    			updateMicStatus();
    		}
    	}
    };
    
    /**
     * Any new-message broadcast reloads the whole conversation, whoever the message is from.
     */
    private BroadcastReceiver localNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	refreshConversation();
        }
    };
    
    private BroadcastReceiver localACKMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    
    private BroadcastReceiver localDeliveryACKMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    
    /**
     * Scales the bitmap to fit inside 320x320 while keeping its aspect ratio, and never enlarges
     * it because both factors start at 1.
     */
    private ImageHandler defaultImageHandler = new ImageHandler() {
    	@Override
    	public Bitmap handle(Bitmap source) {
    		// 大图显示的时候需要这个处理一下
    		int width = source.getWidth();
    		int height = source.getHeight();
    		// A 640x480 image gives widthScale 0.5 and heightScale 320/480 ≈ 0.667; the smaller,
    		// 0.5, yields 320x240. A 200x800 image gives 1 and 0.4, yielding 80x320. A 100x100
    		// image keeps scale 1.
    		float widthScale = 1, heightScale = 1;
    		if (width > 320) {
    			widthScale = (float) 320 / width;
    		}
    		if (height > 320) {
    			heightScale = (float) 320 / height;
    		}
    		float scale = Math.min(widthScale, heightScale);
    		Bitmap displayImage = BitmapTool.scale(source, scale);
    		return displayImage;
    	}
    };
    
    /**
     * Scrolls to the last row each time an image finishes loading; an empty list is skipped, since
     * count − 1 would be −1.
     */
    private ImageLoadWatcher defaultImageLoadWatcher = new ImageLoadWatcher() {
    	@Override
    	public void onLoadCompleted() {
            if (detailsList.getCount() > 0) {
                detailsList.setSelection(detailsList.getCount() - 1);
            }
    	}
    };

	// IM接口
	private EMConversation conversation;
	
	/**
	 * Built from the "chatTarget" JSON extra. Its id keys the EMChatManager conversation, and it
	 * is the route's receiver, so it must parse for startConversation to run.
	 */
	private IMUser chatTarget;
	
	private IMRoute route;
	
	/**
	 * Passed as "doctorId" when the remote avatar is tapped; the conversation itself is keyed by
	 * chatTarget's id instead.
	 */
	private String targetId;
	
	private String targetName;
	
	private String targetHeaderUrl;
	
	/**
	 * Drawable id from the intent used for the remote avatar when there is no URL; 0 means none
	 * was given.
	 */
	private int targetDefaultHeaderId;
	
	/**
	 * From the "allowUpward" extra, false by default; when false, display() hides the whole input
	 * bar.
	 */
	private boolean allowUpward = false;
	
	/**
	 * Set in onPause and cleared in onResume; ReloadTask reads it on the pool thread.
	 */
	private boolean reloadTaskPaused = false;
	
	/**
	 * Registers three receivers for the EMChatManager new-message, ack and delivery-ack
	 * broadcasts, each at priority IM_PRIORITY. init calls it once, and onDestroy unregisters each
	 * receiver on its own.
	 */
	private void startListen() {
		// 创建一个BroadcastReceiver，用来监听消息
        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        // 设置广播的优先级别
        intentFilter.setPriority(IM_PRIORITY);
        // Only the new-message receiver does work (a full reload); the two ack receivers have
        // empty onReceive bodies.
        registerReceiver(localNewMessageReceiver, intentFilter);

        // 注册一个ack回执消息的BroadcastReceiver
        IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
                .getAckMessageBroadcastAction());
        ackMessageIntentFilter.setPriority(IM_PRIORITY);
        registerReceiver(localACKMessageReceiver, ackMessageIntentFilter);

        // 注册一个送达回执消息的BroadcastReceiver
        IntentFilter deliveryAckMessageIntentFilter = new IntentFilter(EMChatManager.getInstance()
                .getDeliveryAckMessageBroadcastAction());
        deliveryAckMessageIntentFilter.setPriority(IM_PRIORITY);
        registerReceiver(localDeliveryACKMessageReceiver, deliveryAckMessageIntentFilter);
	}

	// UI接口
    private DropDownListView detailsList;
    
    private LinearLayout chatBar;
    
    private FrameLayout textInputer;
    
    private EditText messageText;
    
    private ImageButton sendBtn;
    
    private FrameLayout voiceInputer;
    
    private ImageButton voiceBtn;
    
    private TextView voiceBtnText;
    
    private ImageButton attachmentSwitcher;
    
    private ImageButton chatModeSwitcher;
    
    private RelativeLayout recordingContainer;
    
    private LinearLayout attachmentSelector;
    
    private ImageButton chooseImageBtn;
    
    private ImageButton takePhotoBtn;
    
    private ImageButton medicalLibraryBtn;
    
    /**
     * Holds the send button; onTextChanged swaps its visibility with attachmentSwitcher.
     */
    private FrameLayout sendNow;
    
    private MessageAdapter adapter;
    
    private MediaRecorder audioRecorder;
    
    private ImageView micImage;
    
    private TextView recordingHint;
    
    /**
     * The 14 microphone frames set in init, indexed by recording loudness in updateMicStatus.
     */
    private Drawable[] micImages;
    
	/**
	 * Recording limit in milliseconds (60 s), passed to MediaRecorder.setMaxDuration.
	 */
	public static final int MAX_AUDIO_DURATION = 60000;
	
	private boolean conflict = false;
	
	private boolean currentAccountRemoved = false;
	
	// 消息相关数据
	public static final String AUDIO_DIR_NAME = "AUDIO";
	/**
	 * Each directory name is also used as the file prefix, giving names such as
	 * IMG__yyyyMMdd_HHmmss.jpg and AUDIO__yyyyMMdd_HHmmss.3gp.
	 */
	public static final String IMAGE_DIR_NAME = "IMG";
	
    /**
     * Set by takePhotoNow before the camera opens and read back when ACTION_TAKE_PHOTO returns.
     */
    private String currentPhotoPath;
    
    /**
     * Set as a side effect of buildAudioFilePath; stopRecording measures this file and the touch
     * listener sends it.
     */
    private String currentAudioPath;
    
    /**
     * Broadcast priority shared by the three IntentFilters in startListen.
     */
    public static final int IM_PRIORITY = 5;
    
    private ClipboardManager clipboard;
    
    /**
     * At most one operations dialog is kept: opening a new one dismisses the old, and choosing an
     * item dismisses it and clears the field.
     */
    private AlertDialog messageOperationsDialog;
    
	/**
	 * The order matters here. Intent extras and the route are read before initTopBar, which needs
	 * targetName, and before init, whose display() call needs chatTarget. init runs before the
	 * reload task starts, so conversation and adapter exist when the first tick arrives.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

        // 创建VolleyTool
		volleyTool = new VolleyTool(this);

		// 是否允许发送消息
		allowUpward = getIntent().getBooleanExtra("allowUpward", false);
		
		// 获取参数
		String chatTargetString = getIntent().getStringExtra("chatTarget");
		// A JSON error is only logged, which leaves chatTarget null; startConversation later
		// dereferences it.
		try {
			JSONObject json = toolbox.buildJSONObject(chatTargetString);
			chatTarget = IMUser.fromJSONObject(json);
		} catch (JSONException e) {
			toolbox.debug(this, "", e);
		}
		
		// 获取接收用户信息
		targetId = getIntent().getStringExtra("targetId");
		targetName = getIntent().getStringExtra("targetName");
		targetDefaultHeaderId = getIntent().getIntExtra("targetDefaultHeaderId", 0);
		targetHeaderUrl = getIntent().getStringExtra("targetHeaderUrl");
		
		// 建立消息路由（发送、接收用户）
		route = new IMRoute();
		route.setReceiver(chatTarget);
		// The sender is the currently logged-in EM user, always typed as Patient.
		IMUser sender = new IMUser(EMChatManager.getInstance().getCurrentUser(), IMUser.Type.Patient);
		route.setSender(sender);
		
		// 初始化顶部栏
		initTopBar();

		// 初始化聊天窗口
		init();

		// 启动持续更新到本地会话的任务
    	ReloadTask task = new ReloadTask();
    	// The pool has 1 thread and is created only once per class name; the task then runs every
    	// 1000 ms with no initial delay. Pausing uses the reloadTaskPaused flag, and the pool is
    	// released in onDestroy.
    	if (!toolbox.isLocalScheduledThreadPoolExist(LOCAL_THREAD_POOL_ID)) {
    		toolbox.initialLocalScheduledThreadPool(LOCAL_THREAD_POOL_ID, 1);
    	}
    	toolbox.executeRepeatedInThreadPool(LOCAL_THREAD_POOL_ID, task, 0L, 1000L);
    }

    /**
     * Leaving the screen stops Volley and pauses reloading. Any recording is discarded (delete =
     * true, so nothing is sent), and any playing clip is stopped.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	volleyTool.stop();
    	reloadTaskPaused = true;
    	stopRecording(true);
    	adapter.stopVoicePlay();
    }

    /**
     * The conversation is refreshed before reloading resumes, so changes made while paused appear
     * right away.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	volleyTool.start();
    	refreshConversation();
    	reloadTaskPaused = false;
    }

    /**
     * onDestroy cancels requests under REQUEST_TAG, unregisters the receivers, releases the
     * scheduled pools and recorder, and finally releases the adapter's MediaPlayer.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	volleyTool.cancelAll(REQUEST_TAG);
    	volleyTool.stop();
    	
    	// 取消注册消息通知
    	try {
			// Each unregister has its own try, because unregisterReceiver throws
			// IllegalArgumentException for a receiver that isn't registered, and one failure must
			// not skip the others.
			unregisterReceiver(localNewMessageReceiver);
		} catch (Exception e) {
		}
        try {
			unregisterReceiver(localACKMessageReceiver);
		} catch (Exception e) {
		}
        try {
			unregisterReceiver(localDeliveryACKMessageReceiver);
		} catch (Exception e) {
		}
        
        // 释放资源
        toolbox.releaseAllLocalScheduledThreadPool();
        // The recorder is created lazily only in voice mode, hence the null check; it is set to
        // null after release.
        if (audioRecorder != null) {
        	audioRecorder.release();
        	audioRecorder = null;
        }

        // 释放语音播放的媒体播放器资源
        adapter.releaseAllResources();
    }

    @Override
    public void onBackPressed() {
    	closeSelf();
    }
    
    /**
     * Does nothing unless the top bar is present; otherwise it shows targetName as the title and a
     * back button that calls closeSelf.
     */
    private void initTopBar() {
		if (isTopBarAwared()) {
			// 显示标题
			TextView title = getTitleText();
			title.setText(targetName);
			title.setVisibility(View.VISIBLE);
			
			// 显示返回按钮
			ImageButton leftBtn = getLeftBtn();
			leftBtn.setBackgroundResource(R.drawable.ic_arrow_backward);
			leftBtn.setVisibility(View.VISIBLE);
			leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeSelf();
				}
			});
		}
    }
    
    /**
     * Looks up the views and wires their listeners, then calls display() before startListen(), so
     * conversation, adapter and list exist before any broadcast can trigger refreshConversation.
     */
    private void init() {
		// 剪贴板管理器
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
        // 麦克风图片集合
		micImages = new Drawable[] {getResources().getDrawable(R.drawable.record_animate_01), getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03), getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05), getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07), getResources().getDrawable(R.drawable.record_animate_08),
				getResources().getDrawable(R.drawable.record_animate_09), getResources().getDrawable(R.drawable.record_animate_10),
				getResources().getDrawable(R.drawable.record_animate_11), getResources().getDrawable(R.drawable.record_animate_12),
				getResources().getDrawable(R.drawable.record_animate_13), getResources().getDrawable(R.drawable.record_animate_14), };
		
        detailsList = (DropDownListView) findViewById(R.id.details_list);
        
        chatBar = (LinearLayout) findViewById(R.id.chat_bar);
        
        // 聊天模式切换
        chatModeSwitcher = (ImageButton) findViewById(R.id.chat_mode_switcher);
        
        // 选择附件按钮
        attachmentSwitcher = (ImageButton) findViewById(R.id.attachment_switcher);
        
        // 立即发送
        sendNow = (FrameLayout) findViewById(R.id.send_now);
        sendBtn = (ImageButton) findViewById(R.id.send_btn);
        
        // 文字输入
        textInputer = (FrameLayout) findViewById(R.id.text_inputer);
        messageText = (EditText) findViewById(R.id.message_text);
        
        // 语音输入
        voiceInputer = (FrameLayout) findViewById(R.id.voice_inputer);
        voiceBtn = (ImageButton) findViewById(R.id.voice_btn);
        voiceBtnText = (TextView) findViewById(R.id.voice_btn_text);
        
        // 选择照片
        chooseImageBtn = (ImageButton) findViewById(R.id.btn_choose_image);
        // 拍摄照片
        takePhotoBtn = (ImageButton) findViewById(R.id.btn_take_photo);
        // 医疗库
        medicalLibraryBtn = (ImageButton) findViewById(R.id.btn_medical_library);
        // 选择附件类型
        attachmentSelector = (LinearLayout) findViewById(R.id.attachment_selector);
        
        recordingContainer = (RelativeLayout) findViewById(R.id.recording_container);
        micImage = (ImageView) findViewById(R.id.mic_image);
        recordingHint = (TextView) findViewById(R.id.recording_hint);
        
        // Details List
        detailsList.setDropDownStyle(false);
        detailsList.setHeaderPullText("下拉加载更多");
        detailsList.setHeaderReleaseText("松开加载更多");
        // A pull on the list header loads 10 older messages before the first one in memory, using
        // its id as the anchor, and redraws. onDropDownComplete runs even when the list is empty
        // so the header always resets.
        detailsList.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
			@Override
			public void onDropDown() {
				if (conversation.getMsgCount() > 0) {
			    	EMMessage first = conversation.getMessage(0);
			    	conversation.loadMoreMsgFromDB(first.getMsgId(), 10);
			    	adapter.notifyDataSetChanged();
	            }
	            detailsList.onDropDownComplete();
			}
        });
        
        // Events
        messageText.addTextChangedListener(this);
        messageText.setOnEditorActionListener(this);
        // Touching the input jumps to the newest message and closes the attachment panel;
        // returning false lets the EditText still handle the touch for focus and cursor.
        messageText.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		if (detailsList.getCount() > 0) {
        			detailsList.setSelection(detailsList.getCount() - 1);
        		}
        		attachmentSelector.setVisibility(View.GONE);
        		return false;
        	}
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTextMessage();
			}
		});
        // Opening or closing the attachment panel also hides the soft keyboard when a view has
        // focus.
        attachmentSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideAttachmentPanel();
				if (getCurrentFocus() != null) {
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
        chooseImageBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseLocalImageNow();
			}
        });
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhotoNow();
			}
		});
        medicalLibraryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				medicalLibraryNow();
			}
		});
        chatModeSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchVoiceOrTextMode();
			}
		});
        
        // 显示消息
        display();
        
        // 设置监听
        startListen();
    }
    
	/**
	 * In a read-only chat (allowUpward false) the input bar is hidden; otherwise the text input is
	 * shown as the starting mode. Either way the conversation is then opened.
	 */
	private void display() {
        // 设置是允许发送消息
        if (!allowUpward) {
        	chatBar.setVisibility(View.GONE);
        } else {
        	chatBar.setVisibility(View.VISIBLE);
            textInputer.setVisibility(View.VISIBLE);
        }
        
        // 显示对话
        startConversation();
	}
	
    /**
     * The drop-down header is enabled only when there are messages to page back from. All messages
     * are marked read, the single adapter is created and attached, and the list jumps to the last
     * row.
     */
    private void startConversation() {
    	conversation =  EMChatManager.getInstance().getConversation(chatTarget.getId());
        if (conversation.getMsgCount() > 0) {
        	detailsList.setDropDownStyle(true);
        } else {
        	detailsList.setDropDownStyle(false);
        }
        // 设置成所有消息为已读
        conversation.resetUnreadMsgCount();
        adapter = new MessageAdapter(this, conversation);
        detailsList.setAdapter(adapter);
        
        if (detailsList.getCount() > 0) {
            detailsList.setSelection(detailsList.getCount() - 1);
        }
    }
    
    /**
     * Same lookup, drop-down setting and read marking as startConversation, but it keeps the
     * existing adapter and scroll position.
     */
    private void refreshConversation() {
    	conversation =  EMChatManager.getInstance().getConversation(chatTarget.getId());
        if (conversation.getMsgCount() > 0) {
        	detailsList.setDropDownStyle(true);
        } else {
        	detailsList.setDropDownStyle(false);
        }
        // 设置成所有消息为已读
        conversation.resetUnreadMsgCount();
        if (adapter != null) {
        	adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Rejects empty and whitespace-only input: "   " trims to empty and only shows the
     * empty-message toast.
     */
    private void sendTextMessage() {
    	String messageContent = toolbox.readText(messageText);
    	if (!toolbox.isEmptyString(messageContent) && !toolbox.isEmptyString(messageContent.trim())) {
    		IMMessage message = new IMMessage();
    		message.setType(IMMessage.Type.Text);
        	message.setText(messageContent);
        	message.setRoute(route);
        	// The EMMessage returned by the service is added to the local conversation at once, so
        	// it appears before any broadcast or reload arrives; its label then follows the
        	// service's stored status.
        	EMMessage emMessage = ChatMessageSendOptimizedService.sendIMMessage(this, message);
    		conversation.addMessage(emMessage);
            if (adapter != null) {
            	adapter.notifyDataSetChanged();
            }
            // Clears the field, which also swaps back to the attachment button through
            // onTextChanged, and then hides the keyboard.
            messageText.setText("");
            if (getCurrentFocus() != null) {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
    	} else {
	    	displayToast("不可发送空消息", Toast.LENGTH_SHORT);
    	}
    }
    
	/**
	 * Image messages carry the file path and size; no existence check happens here, as callers
	 * check where needed.
	 */
	private void sendImageMessage(String filePath) {
		IMMessage message = new IMMessage();
		message.setType(IMMessage.Type.Image);
		message.setFilePath(filePath);
		message.setFileSize(FileUtils.getFileSize(filePath));
    	message.setRoute(route);
    	message.setFileSize(FileUtils.getFileSize(filePath));
    	EMMessage emMessage = ChatMessageSendOptimizedService.sendIMMessage(this, message);
    	conversation.addMessage(emMessage);
        if (adapter != null) {
        	adapter.notifyDataSetChanged();
        }
    }
	
	/**
	 * duration is the clip length in milliseconds measured by stopRecording.
	 */
	private void sendVoiceMessage(String filePath, int duration) {
		IMMessage message = new IMMessage();
		message.setType(IMMessage.Type.Voice);
		message.setFilePath(filePath);
		message.setFileSize(FileUtils.getFileSize(filePath));
		message.setVoiceLength(duration);
    	message.setRoute(route);
    	message.setFileSize(FileUtils.getFileSize(filePath));
    	EMMessage emMessage = ChatMessageSendOptimizedService.sendIMMessage(this, message);
    	conversation.addMessage(emMessage);
        if (adapter != null) {
        	adapter.notifyDataSetChanged();
        }
	}
	
	private void showHideAttachmentPanel() {
		if (attachmentSelector.getVisibility() == View.VISIBLE) {
			attachmentSelector.setVisibility(View.GONE);
		} else {
			attachmentSelector.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * With cropRequired false only the flag goes to ChooseImageActivity; the 240x240 size extras
     * are added only when cropping is requested.
     */
    private void chooseLocalImageNow() {
    	attachmentSelector.setVisibility(View.GONE);
    	
    	boolean cropRequired = false;
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("cropRequired", cropRequired);
    	if (cropRequired) {
    		bundle.putInt("requiredWidth", 240);
    		bundle.putInt("requiredHeight", 240);
    	}
    	toolbox.startActivityForResult(this, ChooseImageActivity.class, ACTION_CHOOSE_LOCAL_IMAGE, bundle, R.anim.in_from_right, R.anim.out_to_left);
    }
    
	private void takePhotoNow() {
		attachmentSelector.setVisibility(View.GONE);
		
		// Photos need mounted external storage, because the capture target lies in a directory
		// from toolbox.getDirPathOnSdCard.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			long now = System.currentTimeMillis();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			calendar.setTimeInMillis(now);
			StringBuilder photoName = new StringBuilder("");
			// File names have one-second resolution, so two captures in the same second share a
			// path and the later one overwrites the earlier.
			photoName.append(IMAGE_DIR_NAME).append("__").append(df.format(calendar.getTime())).append(".jpg");
			Uri targetUri = Uri.fromFile(new File(toolbox.getDirPathOnSdCard(this, IMAGE_DIR_NAME), photoName.toString()));
			// The path is saved before launching the camera, because with EXTRA_OUTPUT the result
			// intent carries no file path.
			currentPhotoPath = targetUri.getPath();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
			startActivityForResult(intent, ACTION_TAKE_PHOTO);
		} else {
			displayToast("没有找到SD卡，无法使用拍照功能", Toast.LENGTH_SHORT);
		}
	}
	
	private void medicalLibraryNow() {
		attachmentSelector.setVisibility(View.GONE);
		
		Bundle bundle = new Bundle();
		toolbox.startActivityForResult(this, MedicalLibraryActivity.class, ACTION_MEDICAL_LIBRARY, bundle);
	}

	/**
	 * Entering voice mode shows the hold-to-talk button, attaches OnPress2SpeakListener and
	 * creates the recorder if needed. Leaving it detaches the listener, so the button no longer
	 * records.
	 */
	private void switchVoiceOrTextMode() {
		if (textInputer.getVisibility() == View.VISIBLE) {
			textInputer.setVisibility(View.GONE);
			voiceInputer.setVisibility(View.VISIBLE);
			chatModeSwitcher.setBackgroundResource(R.drawable.chatting_setmode_keyboard_btn);
			voiceBtn.setOnTouchListener(new OnPress2SpeakListener());
			if (audioRecorder == null) {
				audioRecorder = new MediaRecorder();
			}
		} else {
			textInputer.setVisibility(View.VISIBLE);
			voiceInputer.setVisibility(View.GONE);
			chatModeSwitcher.setBackgroundResource(R.drawable.chatting_setmode_voice_btn);
			voiceBtn.setOnTouchListener(null);
		}
	}
    
    /**
     * Pairs startRecording with stopRecording: a second start while recording, or a stop while
     * idle, does nothing.
     */
    private boolean recording = false;
    
    private void startRecording() {
    	if (!recording) {
    		recording = true;
    		if (audioRecorder == null) {
    			audioRecorder = new MediaRecorder();
			}
    		// MediaRecorder requires this order: source, output format, encoder, output file,
    		// prepare, start. Calling them out of order throws IllegalStateException. The output
    		// is 3GP with AMR-NB, from the CAMCORDER source.
    		audioRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
    		audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    		audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    		audioRecorder.setMaxDuration(MAX_AUDIO_DURATION);
    		String audioFilePath = buildAudioFilePath();
    		audioRecorder.setOutputFile(audioFilePath);
			try {
				audioRecorder.prepare();
				audioRecorder.start();
			} catch (IOException e) {
				// If prepare or start fails, the flag is cleared and the recorder reset for reuse,
				// and the level display loop never starts.
				toolbox.error(this, "", e);
				recording = false;
				audioRecorder.reset();
				return;
			}
			// Starts the 100 ms loop that shows the input level.
			micStatusUpdating = true;
    		updateMicStatus();
    	}
    }
    
    /**
     * Returns the clip length in milliseconds, or 0 when not recording, when delete is true, or
     * when stop failed. delete only skips the measurement; the file itself is not removed here.
     */
    private int stopRecording(boolean delete) {
    	int duration = 0;
    	if (recording) {
    		recording = false;
    		if (audioRecorder != null) {
    			try {
    				// stop() throws a RuntimeException when no valid audio was captured, for
    				// example on a release right after pressing, so that case is forced to count
    				// as discarded.
    				audioRecorder.stop();
    			} catch (RuntimeException e) {
    				toolbox.error(this, "", e);
    				delete = true;
    			}
    			// reset() returns the recorder to its initial state so startRecording can
    			// configure it again.
    			audioRecorder.reset();
    		}
    		micStatusUpdating = false;
    		if (!delete) {
    			File file = new File(currentAudioPath);
    			if (file.exists() && file.isFile()) {
    				// The length is read by opening the finished file with a throwaway MediaPlayer
    				// and releasing it at once.
    				MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.fromFile(file));
    				duration = mediaPlayer.getDuration();
    				mediaPlayer.release();
    			}
    		}
    	}
    	return duration;
    }
    
    /**
     * getMaxAmplitude returns the peak since the previous call (0 to 32767), converted to decibels
     * as 20·log10(amplitude) and mapped linearly onto the 14 frames over 0–90 dB. An amplitude of
     * 1000 gives 60 dB and 14·60/90 ≈ 9.3, so frame 9. An amplitude of 32767 gives ≈ 90.3 dB and
     * 14.05, clamped to frame 13. An amplitude of 1 or less gives frame 0.
     */
    private void updateMicStatus() {
    	if (audioRecorder != null) {
    		double ratio = audioRecorder.getMaxAmplitude();
    		double decibels = ratio > 1 ? 20 * Math.log10(ratio) : 0;
    		int levelIndex = (int) ((double) micImages.length * decibels / 90);
    		levelIndex = Math.max(0, Math.min(levelIndex, micImages.length - 1));
    		micImage.setImageDrawable(micImages[levelIndex]);
    		// Posting the runnable keeps the loop going; once micStatusUpdating is false the next
    		// run does nothing and the loop ends.
    		micImageHandler.postDelayed(micImageStatusUpdater, 100);
    	}
    }
    
    private String buildAudioFilePath() {
		long now = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		calendar.setTimeInMillis(now);
		StringBuilder audioName = new StringBuilder("");
		audioName.append(AUDIO_DIR_NAME).append("__").append(df.format(calendar.getTime())).append(".3gp");
		Uri targetUri = Uri.fromFile(new File(toolbox.getDirPathOnSdCard(this, AUDIO_DIR_NAME), audioName.toString()));
		// Sets currentAudioPath as well as returning it, so the touch listener can later send the
		// same file that stopRecording measured.
		currentAudioPath = targetUri.getPath();
		return currentAudioPath;
    }
    
    /**
     * Reads the "userId" preference as an int, 0 when empty, and returns the profile's "headImg"
     * or "" when there is no profile. A non-numeric stored id makes Integer.parseInt throw
     * NumberFormatException.
     */
    private String getSelfHeaderImageUrl() {
    	int userId = 0;
    	String userIdString = toolbox.getSharedPreference(this, "userId");
    	if (!toolbox.isEmptyString(userIdString)) {
    		userId = Integer.parseInt(userIdString);
    	}
    	JSONObject userProfile = UserSpec.getUserProfile(this, userId);
    	return userProfile != null ? userProfile.optString("headImg", "") : "";
    }
    
    private void openMessageOperationsList(final EMMessage message) {
		if (messageOperationsDialog != null && messageOperationsDialog.isShowing()) {
			messageOperationsDialog.dismiss();
		}
		messageOperationsDialog = new AlertDialog.Builder(this).create();
		Window window = messageOperationsDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		// The dialog is shown before its window attributes are read, then resized to 75% of the
		// display width.
		messageOperationsDialog.show();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = (int) (toolbox.getDisplayWidth(this) * 0.75);
		window.setAttributes(lp);
		
		// The options depend on the message: copy only for text, forward only for sent messages,
		// delete always. A received image gets only delete; a sent text gets copy, forward and
		// delete.
		List<String> ops = new LinkedList<String>();
		if (EMMessage.Type.TXT == message.getType()) {
			ops.add("复制");
		}
		
		if (EMMessage.Direct.SEND == message.direct) {
			ops.add("转发");
		}
		
		ops.add("删除");
		
		final String[] operations = new String[ops.size()];
		for (int i=0; i < operations.length; i++) {
			operations[i] = ops.get(i);
		}
		
		ListView choicesList = (ListView) toolbox.buildAlertDialog(this, messageOperationsDialog, R.layout.dialog_single_choice, null).findViewById(R.id.choices_list);
		// This local adapter is a SimpleTextAdapter that shadows the activity's field, so the
		// delete branch below uses ChatActivity.this.adapter to redraw the message list.
		SimpleTextAdapter adapter = new SimpleTextAdapter(this, R.layout.row_text_list);
		adapter.setTexts(operations);
		choicesList.setAdapter(adapter);
		choicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String operation = operations[position];
				System.out.println("operation is " + operation);
				// The chosen entry is matched by comparing its label text, so the labels here must
				// match those added to ops above.
				if ("复制".equals(operation)) {
					TextMessageBody body = (TextMessageBody) message.getBody();
		            // 复制消息内容到系统剪贴板
		            clipboard.setPrimaryClip(ClipData.newPlainText("Chat", body.getMessage()));
		            displayToast("已复制", Toast.LENGTH_SHORT);
				} else if ("删除".equals(operation)) {
		            // Deleting removes the message from the conversation by id and redraws the
		            // list.
		            conversation.removeMessage(message.getMsgId());
		            ChatActivity.this.adapter.notifyDataSetChanged();
				} else if ("转发".equals(operation)) {
					Bundle bundle = new Bundle();
					bundle.putString("messageId", message.getMsgId());
					// Forwarding opens ChatForwardActivity with the message id; a RESULT_OK reply
					// reloads this conversation in onActivityResult.
					toolbox.startActivityForResult(ChatActivity.this, ChatForwardActivity.class, ACTION_CHAT_FORWARD, bundle);
				}
				
				// The field is cleared after dismissing, so the next long press builds a fresh
				// dialog.
				messageOperationsDialog.dismiss();
				messageOperationsDialog = null;
			}
		});
	}
    
	// 录音响应类
	private class OnPress2SpeakListener implements View.OnTouchListener {
		/**
		 * Implements hold-to-talk. Pressing starts recording, moving above the button's top edge
		 * warns that releasing will cancel, and releasing either discards the clip or sends it.
		 * Returning true for handled events keeps the move and up events of the gesture coming to
		 * this listener.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean processed = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Without an SD card no recording starts, and the event is reported as unhandled.
				if (toolbox.isSDCardAvaiable()) {
					v.setPressed(true);
					recordingContainer.setVisibility(View.VISIBLE);
		            recordingHint.setText(getString(R.string.move_up_to_cancel));
		            recordingHint.setBackgroundColor(Color.TRANSPARENT);
		            voiceBtnText.setText(R.string.notice_release_to_finish);
		            startRecording();
					processed = true;
				} else {
					displayToast("找不到SD卡，无法录制语音", Toast.LENGTH_SHORT);
				}
				break;
			case MotionEvent.ACTION_MOVE:
	            // event.getY() is relative to the button, so a negative value means the finger is
	            // above its top edge.
	            if (event.getY() < 0) {
	            	recordingHint.setText(getString(R.string.release_to_cancel));
	            	recordingHint.setBackgroundResource(R.drawable.recording_text_hint_bg);
	            } else {
	            	recordingHint.setText(getString(R.string.move_up_to_cancel));
	            	recordingHint.setBackgroundColor(Color.TRANSPARENT);
	            }
	            processed = true;
				break;
			case MotionEvent.ACTION_UP:
	            v.setPressed(false);
	            recordingContainer.setVisibility(View.INVISIBLE);
	            voiceBtnText.setText(R.string.notice_press_to_speak);
	            // Releasing above the button discards the recording; releasing on or below its top
	            // edge stops it and measures its length.
	            if (event.getY() < 0) {
	            	// 取消录音
	                stopRecording(true);
	            } else {
	            	// 发送录音文件
	            	int duration = stopRecording(false);
            		// Clips shorter than 100 ms are not sent: an 80 ms tap shows the too-short
            		// toast, while a 1500 ms clip is sent with duration 1500.
            		if (duration < 100) {
            			displayToast("录音时间过短", Toast.LENGTH_SHORT);
            		} else {
            			sendVoiceMessage(currentAudioPath, duration);
            		}
	            }
	            processed = true;
				break;
			// Any other action, such as ACTION_CANCEL when the parent takes the gesture, hides the
			// overlay and discards the recording without sending.
			default:
				recordingContainer.setVisibility(View.INVISIBLE);
				stopRecording(true);
				break;
			}
			return processed;
		}
	}
}
