/*
 * Base class that turns a subclass's settings into a network request and delivers its outcome
 * through an Android Message. createRequest builds a plain or encrypted Request from overridable
 * hooks: host, method, retry count, encryption and URL encoding. It then adds the params map and,
 * if needed, a generated userID. execute runs a BusinessTask on the shared thread pool, and
 * syncExecute runs it on the calling thread. The task reports back through onSuccess or onFail on
 * this object. Both post to the UI thread, which fills in the Message given to the constructor and
 * sends it. Subclasses must supply createRequestHost and the response parsing.
 */
package com.elvevik.fenvolin.request;

import android.content.Context;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvevik.fenvolin.application.ElveVikApplication;
import com.elvevik.fenvolin.cache.ThreadPoolService;
import com.elvevik.fenvolin.log.ILogger;
import com.elvevik.fenvolin.log.LoggerFactory;
import com.elvevik.fenvolin.net.EncryRequest;
import com.elvevik.fenvolin.net.Request;
import com.elvevik.fenvolin.share.AuthorityManager;
import com.elvevik.fenvolin.util.AppUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 请求基类，负责请求参数初始化，请求回调等相关工作
 */
public abstract class AbsBusinessRequest implements BusinessTask.IResponseHandle {
    /**
     * Also used as the logger tag below.
     */
    public static final String DEFAULT_TASKNAME = "request";// 默认请求名字
    
    protected Context mContext;
    protected Map<String, String> mParams;

    protected static final ILogger logger = LoggerFactory.getLogger(DEFAULT_TASKNAME);

    /**
     * ACTION_SUCCESS and ACTION_FAIL are written into Message.arg1 so the receiving handler can
     * tell the two outcomes apart.
     */
    public static final int ACTION_SUCCESS = 1;
    public static final int ACTION_FAIL = 2;
    private static final int RETRY_TIMES = 1; // 默认重试次数

    
    /**
     * Optional reply message; when null, sendResponseMessage drops the result without notice.
     */
    private Message mMessage;

    
    /**
     * Read only when shouldEncry is true; it is then handed to the EncryRequest.
     */
    private Map<String, byte[]> mAttachment = null;
    
    public AbsBusinessRequest(Context context) {
        this(context,null , null,null);
    }

    public AbsBusinessRequest(Context context, Map<String, String> params) {
       this(context, params, null , null);
    }
    
    public AbsBusinessRequest(Context context, Map<String, String> params, Message message) {
        this(context, params, null , message);
     }
    
    /**
     * Every other constructor delegates here with nulls. A null params map is replaced by an empty
     * one later, in createRequest.
     */
    public AbsBusinessRequest(Context context, Map<String, String> params, Map<String, byte[]> attachment,
                              Message message) {
        super();
        this.mContext = context;
        this.mParams = params;
        this.mAttachment = attachment;
        this.mMessage = message;
    }
    
    public AbsBusinessRequest(Context context, Message message) {
        this(context, null, null, message);
    }

    /**
     * Builds a fresh Request on each call and queues the task on the shared pool, so the call
     * returns before any response arrives.
     */
    public void execute() {
        Request request = createRequest();
        BusinessCallable callable = new BusinessCallable(mContext, request);
        BusinessTask task = new BusinessTask(mContext, createTaskName(), createTaskTag(request),
            callable, this);
        ThreadPoolService.getInstance().execute(task);
    }
    
    /**
     * 子类需要判断用户是否登录，则重写
     * 
     * @return
     */
    public boolean shouldCheckUserID() {
        // When a subclass returns true and no account ID is stored, createRequest adds a generated
        // id under the key userID.
        return false;
    }
    
    /**
     * 同步执行
     */
    public void syncExecute() {
        // Blocks the caller until task.run returns. The results still go through onSuccess or
        // onFail, which post to the UI thread.
        Request request = createRequest();
        BusinessCallable callable = new BusinessCallable(mContext, request);
        BusinessTask task = new BusinessTask(mContext, createTaskName(), createTaskTag(request),
            callable, this);
        task.run();
    }

    /**
     * request create request host
     *
     * @return String
     */
    protected abstract String createRequestHost();

    @Override
    public boolean isResponseJsonArray() {
        // False means the response is handled as a JSON object; the subclasses below cast it to
        // JSONObject.
        return false;
    }

    private Request createRequest() {
        Request request;
        if (shouldEncry()) {
            request = new EncryRequest(createRequestHost());
            ((EncryRequest) request).setAttchment(mAttachment);
        } else {
            request = new Request(createRequestHost());
        }
        request.setRequestMethod(getRequestMethod());
        request.setRetryTimes(getRetryTimes());
        // The new map is kept in mParams, so the userID put below and any later execute call use
        // the same map.
        if (mParams == null) {
            mParams = new HashMap<String, String>();
        }
        request.setParams(mParams);
        if (shouldCheckUserID()) {
            String userID = AuthorityManager.getAccountID(AppUtil.getAppContext());
            if (TextUtils.isEmpty(userID)) {
                mParams.put("userID", AuthorityManager.generateUUID(mContext));
            }
        }
        request.setShouldUrlEncode(shouldUrlEncode());
        return request;
    }
    
    /**
     * 是否需要url编码
     * 
     * @return
     */
    protected boolean shouldUrlEncode() {
        return true;
    }
    
    /**
     * 请求方法，子类可以重载
     * 
     * @return
     */
    protected int getRequestMethod() {
        return Request.METHOD_POST;
    }
    
    /**
     * 是否加密，子类可以重载
     * 
     */
    @Override
    public boolean shouldEncry() {
        return true;
    }

    
    /**
     * 
     * 重试次数，子类可以重载
     * 
     * @return
     */
    protected int getRetryTimes() {
        return RETRY_TIMES;
    }
    
    @Override
    public void onFail(final ResponseError error) {
        // The callback may arrive on a worker thread, so the Message is filled and sent only after
        // the hop to the UI thread.
        AppUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                sendResponseMessage(ACTION_FAIL, error);
            }
        });
    }

    @Override
    public void onSuccess(final Object response) {
        AppUtil.runInUIThread(new Runnable() {
            @Override
            public void run() {
                sendResponseMessage(ACTION_SUCCESS, response);
            }
        });
    }
    
    /**
     * The caller's original Message.obj is kept as oldData next to the response. The handler
     * therefore gets both its own context and the result.
     */
    private void sendResponseMessage(int actionType,Object response) {
        if(mMessage != null) {
            mMessage.arg1 = actionType;
            RequestHandler.RequestResultData resultData = new RequestHandler.RequestResultData();
            resultData.oldData = mMessage.obj;
            resultData.response = response;
            mMessage.obj = resultData;
            mMessage.sendToTarget();
        }
    }

    /**
     * check repeat network request if the parrms is all same,the request url is same create task tag key 
     * is to mark network request for sort and then concatenation
     * 
     * @param request the network request
     * @return String tag
     */
    private String createTaskTag(Request request) {
        // The tag is the URL plus the sorted non-null param values; keys are ignored. Example: URL
        // u with {b:"2", a:"1"} gives "u;1;2;", and the same values in any order give the same
        // tag.
        StringBuffer sbf = new StringBuffer();
        sbf.append(request.getUrl() + ";");
        Map<String, String> params = request.getParamMap();
        if (params != null && params.size() > 0) {
            Collection<String> values = params.values();
            ArrayList<String> list = new ArrayList<String>();
            for (String value : values) {
                if (value != null) {
                    list.add(value);
                }
            }
            Collections.sort(list);
            for(int i = 0; i < list.size(); i++) {
                sbf.append(list.get(i) + ";");
            }
        }
        return sbf.toString();
    }
    
    /**
     * Uses the context's class name, such as an activity's simple name.
     */
    private String createTaskName() {
        return mContext.getClass().getSimpleName();
    }
    
    protected static LocalBroadcastManager getLocalBroadcastManager() {
        return ElveVikApplication.getLocalBroadcastManager();
    }
}
