/*
 * Works out the width and height a video view should take from the parent's measure specs, the
 * video's pixel size, its rotation and a numeric aspect mode. Callers first set the video size,
 * rotation and mode, then call measure with the specs from their own onMeasure, then read the two
 * getters. The result is kept in fields until the next measure call. For quarter-turn rotations
 * the specs are swapped first, so all the ratio logic runs in the video's unrotated axes.
 */
package com.dratavia.taotao.english.ijkplayer;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 *
 * 视频尺寸测量器,根据视频分辨率、旋转角度和显示模式计算显示尺寸
 */

public final class VideoSizeMeasurer {

    private int videoWidth;
    private int videoHeight;
    /**
     * Extra numerator and denominator for the video ratio, applied only in the default ratio
     * branch and only when both are above zero.
     */
    private int sarNum;
    private int sarDen;
    /**
     * Degrees; only 90 and 270 count as a quarter turn that swaps the two axes, and any other
     * value is treated as upright.
     */
    private int videoRotation;
    /**
     * Hold the last result of measure and read 0 until measure has run once.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Starts at 0, which is the fit-inside-parent mode.
     */
    private int aspectMode = 0;

    private WeakReference<View> viewRef;

    public VideoSizeMeasurer(View view) {
        viewRef = new WeakReference<>(view);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setVideoRotation(int videoRotation) {
        this.videoRotation = videoRotation;

    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {

        // After this swap, the width is measured against the parent's height constraint and the
        // height against its width, matching a video turned on its side.
        if (videoRotation == 90 || videoRotation == 270) {
            int tempSpec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = tempSpec;
        }

        // getDefaultSize returns the video dimension under UNSPECIFIED and the spec size under
        // AT_MOST or EXACTLY; these values stand as the result whenever no branch below overrides
        // them.
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);

        // 显示模式: 0/4/5 适应父布局, 1 填充父布局, 3 保持原始测量值, 4 为16:9, 5 为4:3, 其余按视频大小
        if (aspectMode != 3) {

            // With an unknown or zero video size, the aspect logic is skipped and the default
            // sizes above are kept.
            if (videoWidth > 0 && videoHeight > 0) {

                int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
                int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
                int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
                int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

                if (widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {
                    // Ratio of the space offered; compared below with the ratio the picture should
                    // have.
                    float specAspectRatio = (float) widthSpecSize / (float) heightSpecSize;
                    float displayAspectRatio;

                    switch (aspectMode) {
                        case 4:
                            displayAspectRatio = 16.0f / 9.0f;
                            if (videoRotation == 90 || videoRotation == 270)
                                displayAspectRatio = 9.0f / 16.0f;
                            break;
                        case 5:
                            displayAspectRatio = 4.0f / 3.0f;
                            if (videoRotation == 90 || videoRotation == 270)
                                displayAspectRatio = 3.0f / 4.0f;
                            break;
                        default:
                            displayAspectRatio = (float) videoWidth / (float) videoHeight;
                            if (sarNum > 0 && sarDen > 0)
                                displayAspectRatio = displayAspectRatio * sarNum / sarDen;
                            break;
                    }
                    // True when the picture is relatively wider than the space, so width is the
                    // limiting side; e.g. a 16:9 ratio (1.78) in a 1080x1920 space (0.5625) gives
                    // true.
                    boolean shouldBeWider = displayAspectRatio > specAspectRatio;
                    switch (aspectMode) {
                        case 0:
                        case 4:
                        case 5: {

                            // Fit: the limiting side fills the spec and the other follows the
                            // ratio; for 1.78 in 1080x1920, width 1080 and height (int)(1080 /
                            // 1.78) = 607.
                            if (shouldBeWider) {
                                width = widthSpecSize;
                                height = (int) (width / displayAspectRatio);
                            } else {
                                height = heightSpecSize;
                                width = (int) (height * displayAspectRatio);
                            }
                        }

                        break;

                        case 1: {

                            // Fill: starts from the full spec size and grows the non-limiting side
                            // past it, so the picture covers the space; for 1.78 in 1080x1920,
                            // width becomes about 1920 * 1.78 = 3413.
                            if (shouldBeWider) {
                                width = (int) (height * displayAspectRatio);
                            } else {
                                height = (int) (width / displayAspectRatio);
                            }
                        }
                        break;

                        default: {

                            // Other modes fit like mode 0 but never exceed the video's own pixel
                            // size, so a small video is not scaled up.
                            if (shouldBeWider) {
                                width = Math.min(videoWidth, widthSpecSize);
                                height = (int) (width / displayAspectRatio);
                            } else {
                                height = Math.min(videoHeight, heightSpecSize);
                                width = (int) (height * displayAspectRatio);
                            }
                        }
                        break;
                    }


                } else if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {

                    // Compares the two ratios by cross-multiplying ints instead of dividing; for a
                    // 1920x1080 video in exactly 1000x1000, 1920000 > 1080000, so the height
                    // shrinks to 1000 * 1080 / 1920 = 562 and the width stays 1000.
                    if (videoWidth * heightSpecSize < widthSpecSize * videoHeight) {

                        width = heightSpecSize * videoWidth / videoHeight;
                    } else if (videoWidth * heightSpecSize > widthSpecSize * videoHeight) {

                        height = widthSpecSize * videoHeight / videoWidth;
                    }

                } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the width is fixed, adjust the height to match aspect ratio if possible
                    height = widthSpecSize * videoHeight / videoWidth;
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                        // couldn't match aspect ratio within the constraints
                        height = heightSpecSize;
                    }
                } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                    // only the height is fixed, adjust the width to match aspect ratio if possible
                    width = heightSpecSize * videoWidth / videoHeight;
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                        // couldn't match aspect ratio within the constraints
                        width = widthSpecSize;
                    }
                } else {
                    // neither the width nor the height are fixed, try to use actual video size
                    width = videoWidth;
                    height = videoHeight;
                    if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                        // too tall, decrease both width and height
                        height = heightSpecSize;
                        width = height * videoWidth / videoHeight;
                    }
                    if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                        // too wide, decrease both width and height
                        width = widthSpecSize;
                        height = width * videoHeight / videoWidth;
                    }
                }
            }
        } else {
            // 保持原始测量值
            width = widthMeasureSpec;
            height = heightMeasureSpec;
        }
        // Stored for the getters; measure itself returns nothing.
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public void setAspectMode(int aspectMode) {
        this.aspectMode = aspectMode;
    }
}
