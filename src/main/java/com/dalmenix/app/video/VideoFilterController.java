package com.dalmenix.app.video;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.dalmenix.app.R;
import com.dalmenix.app.data.FiltersData;
import com.dalmenix.app.data.entity.UserFilter;
import com.dalmenix.app.data.filters.Filter;
import com.dalmenix.app.data.filters.gson.CoreFilter;
import com.dalmenix.app.data.filters.gson.Setting;
import com.dalmenix.app.ui.widget.GL2SurfaceView;
import com.dalmenix.core.LSFrameRenderer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the current filter on the frames through the core renderer. The renderer exists between
 * setGLSurfaceView and release; while there is none, frames are not rendered. A filter that
 * was never set, or was dropped by release, is taken from FiltersData's last filter at the next
 * frame.
 */
public class VideoFilterController {

    private final FiltersData mFiltersData;

    private LSFrameRenderer mRenderer;
    private Filter mFilter;
    private boolean mRecording;
    private String mWatermark;

    public VideoFilterController(FiltersData filtersData) {
        mFiltersData = filtersData;
    }

    /**
     * Creates the renderer for the surface the frames are shown on.
     */
    public void setGLSurfaceView(GL2SurfaceView surfaceView) {
        if (mRenderer == null) {
            mRenderer = new LSFrameRenderer();
        }
        mWatermark = surfaceView.getContext().getString(R.string.app_name);
    }

    public void release() {
        if (mRenderer != null) {
            mRenderer.release();
            mRenderer = null;
        }
        mFilter = null;
        CurrentFrame.set(null);
    }

    public void restartTracking() {
        if (mRenderer != null) {
            mRenderer.restartTracking();
        }
    }

    public void setFilter(Filter filter) {
        // Without a renderer the filter is taken from FiltersData once there is one.
        if (mRenderer == null || filter == null) {
            return;
        }
        mFilter = filter;

        // Fixed parameters, overridden by the option selected in each setting.
        Map<String, Map<String, String>> coreFilters = new LinkedHashMap<>();
        if (filter.getCoreFilters() != null) {
            for (CoreFilter coreFilter : filter.getCoreFilters()) {
                Map<String, String> parameters = new HashMap<>();
                if (coreFilter.getParameters() != null) {
                    parameters.putAll(coreFilter.getParameters());
                }
                if (coreFilter.getSettings() != null) {
                    for (Setting setting : coreFilter.getSettings()) {
                        int index = setting.getSelectedIndex();
                        if (index >= 0 && index < setting.getOptions().size()) {
                            parameters.put(setting.getName(),
                                    setting.getOptions().get(index).getValue());
                        }
                    }
                }
                coreFilters.put(coreFilter.getId(), parameters);
            }
        }

        String filesPath = filter instanceof UserFilter ? ((UserFilter) filter).getFilesPath() : null;
        mRenderer.setFilter(filesPath, coreFilters);
        updateWatermark();
    }

    public void setFilterParam(String coreFilterName, String parameterName, String value) {
        if (mRenderer != null) {
            mRenderer.setParameter(coreFilterName, parameterName, value);
        }
    }

    /**
     * While recording, filters that ask for a watermark get the app's name on their frames.
     */
    public void setRecording(boolean recording) {
        mRecording = recording;
        updateWatermark();
    }

    /**
     * Renders one frame and publishes it as the current frame. Returns null while there is no
     * renderer.
     */
    Bitmap renderFrame(int[] argb, int width, int height) {
        if (mRenderer == null) {
            return null;
        }
        if (mFilter == null) {
            setFilter(mFiltersData.getLastFilter());
        }

        Bitmap frame = mRenderer.render(argb, width, height);
        CurrentFrame.set(frame);
        return frame;
    }

    /**
     * The face found in the last rendered frame, or null.
     */
    Rect getFaceRect() {
        return mRenderer != null ? mRenderer.getFaceRect() : null;
    }

    private void updateWatermark() {
        if (mRenderer != null) {
            boolean watermark = mRecording && mFilter instanceof UserFilter
                    && ((UserFilter) mFilter).getUseWatermark();
            mRenderer.setWatermark(watermark ? mWatermark : null);
        }
    }
}
