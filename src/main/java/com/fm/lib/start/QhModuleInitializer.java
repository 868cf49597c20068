/*
 * Holds the module's service implementations in one shared instance so other classes can reach
 * them without passing them around. getInstance creates that instance lazily under a class lock;
 * init then copies every passed-in reference into a field and sets initialized, and each getter
 * returns its field. init must run before the getters are used: until then they return null, and
 * getIQueuesContainer throws NullPointerException because it calls through its field.
 * TotalMainQueueRebuilderTask reads its logger, cache converter and queue containers from here.
 */
package com.fm.lib.start;

import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IAppWrapper;
import com.fm.core.interfaces.ICacheConverter;
import com.fm.core.interfaces.IMyTranslRepainterTask;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.interfaces.IAllSchedulesUpdaterTask;
import com.fm.lib.core.interfaces.IConfigQh;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IDbApiWriteQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IQueuesContainer;
import com.fm.lib.core.interfaces.IQueuesContainerBackVideoQh;
import com.fm.lib.core.interfaces.IVideoPlayerPresenter;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;

public class QhModuleInitializer {

    /**
     * Written only inside the synchronized getInstance; once set it is never cleared, so every
     * later call returns this same object.
     */
    private static volatile QhModuleInitializer qhModuleInitializer;
    /**
     * False from the constructor until init completes; nothing in this class sets it back to
     * false, and a second init call simply overwrites every field.
     */
    protected boolean initialized;
    protected IAppLogger appLogger;
    protected IAppManager appManager;
    protected IDbApiReadQh iDbApiReadQh;
    protected IDbApiWriteQh iDbApiWriteQh;
    protected IFileCache iFileCache;
    protected ICustomPlayerQh customPlayer;
    protected IVideoPlayerPresenter videoPlayerPresenter;
    protected IRuntimeCache runtimeCache;
    protected IAllSchedulesUpdaterTask allSchedulesUpdaterTask;
    protected ILocalization iLocalization;
    protected IQueuesContainer iQueuesContainer;
    protected IQueuesContainerBackVideoQh iQueuesContainerBackVideoQh;
    protected IAppWrapper iAppWrapper;
    protected IConfigQh iConfigQh;
    protected IMyTranslRepainterTask iMyTranslRepainterTask;
    protected ICacheConverter iCacheConverter;

    /**
     * Creates the instance on the first call; later calls return the same object, also when two
     * threads make the first call together.
     */
    public static synchronized QhModuleInitializer getInstance() {
        if (qhModuleInitializer == null) {
            qhModuleInitializer = new QhModuleInitializer();
        }
        return qhModuleInitializer;
    }

    /**
     * Protected rather than private, so subclasses may create their own instances besides the one
     * getInstance keeps; every instance starts uninitialized.
     */
    protected QhModuleInitializer() {
        this.initialized = false;
    }

    /**
     * Stores each argument as given, without null checks, so a null argument makes the matching
     * getter return null; calling it again replaces all references together.
     */
    public void init(
        IAppLogger
        iAppLogger, IAppManager iAppManager, IDbApiReadQh iDbApiRead, IDbApiWriteQh iDbApiWrite,
        IFileCache iFileCache, ICustomPlayerQh iPlayer,
        IVideoPlayerPresenter iVideoPlayerPresenter,
        IRuntimeCache iRuntimeCache,
        IAllSchedulesUpdaterTask iAllSchedulesUpdaterTask,
        ILocalization iLocalization, IQueuesContainer iQueuesContainer,
        IQueuesContainerBackVideoQh iQueuesContainerBackVideo,
        IAppWrapper iAppWrapper, IConfigQh iConfig,
        IMyTranslRepainterTask iMyTranslRepainterTask,
        ICacheConverter iCacheConverter
    ) {
        this.appLogger = iAppLogger;
        this.appManager = iAppManager;

        this.iDbApiReadQh = iDbApiRead;
        this.iDbApiWriteQh = iDbApiWrite;
        this.iFileCache = iFileCache;

        customPlayer = iPlayer;
        videoPlayerPresenter = iVideoPlayerPresenter;
        runtimeCache = iRuntimeCache;
        allSchedulesUpdaterTask = iAllSchedulesUpdaterTask;
        this.iLocalization = iLocalization;
        this.iQueuesContainer = iQueuesContainer;
        iQueuesContainerBackVideoQh = iQueuesContainerBackVideo;
        this.iAppWrapper = iAppWrapper;
        this.iConfigQh = iConfig;
        this.iMyTranslRepainterTask = iMyTranslRepainterTask;
        this.iCacheConverter = iCacheConverter;

        // Set after every field is assigned, so throwIfNotInitialized passes only once init has
        // reached its end.
        this.initialized = true;
    }

    /**
     * Checks only the flag, not whether the stored references are non-null; throws a checked
     * Exception, so callers must declare or catch it.
     */
    public void throwIfNotInitialized() throws Exception {
        if(!initialized) {
            throw new Exception("QhModuleInitializer is not initialized!!!");
        }
    }

    public IAppLogger getAppLogger() {
        return this.appLogger;
    }


    public IAppManager getAppManager() {
        return this.appManager;
    }

    public IAppWrapper getiAppWrapper() {
        return this.iAppWrapper;
    }

    /**
     * Returns the iConfigQh field despite the shorter getter name.
     */
    public IConfigQh getiConfig() {
        return iConfigQh;
    }

    public IDbApiReadQh getiDbApiRead() {
        return this.iDbApiReadQh;
    }

    public IDbApiWriteQh getiDbApiWrite() {
        return this.iDbApiWriteQh;
    }

    public IFileCache getiFileCache() {
        return this.iFileCache;
    }

    public ICustomPlayerQh getCustomPlayer() {
        return this.customPlayer;
    }

    public IVideoPlayerPresenter getVideoPlayerPresenter() {
        return this.videoPlayerPresenter;
    }

    public IRuntimeCache getRuntimeCache() {
        return this.runtimeCache;
    }

    public IAllSchedulesUpdaterTask getAllSchedulesUpdaterTask() {
        return this.allSchedulesUpdaterTask;
    }

    public ILocalization getiLocalization() {
        return this.iLocalization;
    }

    /**
     * Unlike the other getters this unwraps the provider, calling getQueuesContainer on every
     * call, so the result follows whatever the provider currently returns; it throws
     * NullPointerException when the provider field is null.
     */
    public QueuesContainer getIQueuesContainer() {
        return iQueuesContainer.getQueuesContainer();
    }

    /**
     * Returns the provider itself, not the container; callers unwrap it, as
     * TotalMainQueueRebuilderTask does.
     */
    public IQueuesContainerBackVideoQh getIQueuesContainerBackVideo() {
        return iQueuesContainerBackVideoQh;
    }

    public IMyTranslRepainterTask getIMyTranslRepainterTask() {
        return iMyTranslRepainterTask;
    }

    public ICacheConverter getICacheConverter() {
        return iCacheConverter;
    }
}
