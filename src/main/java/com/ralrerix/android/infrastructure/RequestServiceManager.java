/*
 * Shares one data service among callers that ask for equal requests. A singleton holds one
 * prototype per service name. startRequest either attaches the caller's callback to a running,
 * uncanceled service for an equal request that has not yet notified, or has the matching prototype
 * create and start a new service. cancelRequest detaches a callback and cancels the service once
 * no callback is left. The store of active services is guarded by its own monitor, and each
 * service's notify lock is taken inside it, so joining and leaving cannot race with notification.
 */
package com.ralrerix.android.infrastructure;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RequestServiceManager {
    
    public static String TAG = "RequestServiceManager";
    
    public static boolean ENABLE = true;
    
    private static volatile RequestServiceManager instance;
    
    private ActiveServiceStore activeServices = new ActiveServiceStore();
    
    /**
     * Keyed by the request's service name; a request whose name has no entry here gets no service,
     * and startRequest returns without calling back.
     */
    private Map<String, DataService> prototypes = new HashMap<String, DataService>();
    
    public static interface ServiceNamespace {
        public static final String IMAGE = "Image";
        public static final String HTML = "Html";
    }

    public static RequestServiceManager getInstance() {
        if (instance == null) {
            synchronized (RequestServiceManager.class) {
                if (instance == null) {
                    instance = new RequestServiceManager();
                }
            }
        }
        return instance;
    }
    
    private RequestServiceManager() {
        initServicePrototypes();
    }
    
    private void initServicePrototypes() {
        prototypes.put(ServiceNamespace.IMAGE, new ImageService(null));
        prototypes.put(ServiceNamespace.HTML, new HtmlService(null));
    }
    
    /**
     * Returns null for a null request, a null or empty service name, or a name with no prototype;
     * otherwise the prototype builds a service for this request.
     */
    private DataService newService(DataRequest request) {
        DataService newService = null;
        if (!invalidRequest(request) && prototypes.containsKey(request.getServiceName())) {
            DataService prototype = prototypes.get(request.getServiceName());
            if (prototype != null) {
                newService = prototype.createService(request);
            }
        }
        return newService;
    }
    
    private boolean invalidRequest(DataRequest request) {
        return request == null || isEmpty(request.getServiceName());
    }
    
    private boolean isEmpty(String input) {
        return input == null || input.isEmpty();
    }
    
    public void startRequest(DataRequest request, DataService.DataServiceCallback callback) {
        if (request == null || callback == null) {
            return;
        }
        
        DataService service = null;
        
        synchronized (activeServices) {
            DataService active = activeServices.get(request);
            // The do-while(false) only gives a break target: a service that has already notified
            // is left alone, and a new one is created below.
            do {
                if (active != null && !active.isCanceled()) {
                    synchronized (active.getNotifyLock()) {
                        if (active.hasNotified()) {
                            // already notified: fall through and start a new service
                            break;
                        }
                        else {
                            active.addCallback(callback);
                            return;
                        }
                    }
                }
            } while (false);
            
            // addActive puts the new service under the request key, replacing any older service
            // stored for an equal request.
            service = newService(request);
            if (service == null) {
                return;
            }
            activeServices.addActive(service);
            service.addCallback(callback);
        }
        
        // The service starts after the store lock is released, so the lock is not held while it
        // starts.
        if (service != null) {
            service.start();
        }

    }
    
    public void cancelRequest(DataRequest request, DataService.DataServiceCallback callback) {
        if (request == null || callback == null) {
            return;
        }
        
        DataService service = null;
        synchronized (activeServices) {
            if (!activeServices.contains(request)) {
                return;
            }
            
            DataService lservice = activeServices.get(request);
            if (lservice == null) {
                return;
            }
            
            // Under the notify lock, a service that has already notified keeps its callbacks;
            // otherwise the callback is removed, and the service is dropped and cancelled only
            // when it was the last callback.
            synchronized (lservice.getNotifyLock()) {
                if (lservice.hasNotified()) {
                    return;
                }
                lservice.removeCallback(callback);
                if (lservice.hasCallback()) {
                    return;
                }
                
                activeServices.removeInactive(lservice);
                
                if (!lservice.isCanceled()) {
                    service = lservice;
                }
            }
        }

        if (service != null) {
            service.cancel();
        }
    }
    
    /**
     * Cancels and clears the tracked services, then calls the static cancel-all methods of
     * DataService and ImageService outside the store lock.
     */
    public void cancelAllRequests() {
        synchronized (activeServices) {
            activeServices.cancel();
            activeServices.clear();
        }
        DataService.cancleAllServices();
        ImageService.cancleAllServices();
    }
    
    /**
     * Drops the given service from the store while holding the store lock.
     */
    void inactive(DataService service) {
        synchronized (activeServices) {
            activeServices.removeInactive(service);
        }
    }
    

    /**
     * Maps each request to its active service, so sharing depends on DataRequest's equals and
     * hashCode.
     */
    private class ActiveServiceStore {
        private ConcurrentHashMap<DataRequest, DataService> services = new ConcurrentHashMap<DataRequest, DataService>();
        
        void addActive(DataService service) {
            if (service == null || service.getDataRequest() == null) {
                return;
            }
            services.put(service.getDataRequest(), service);
        }
        void removeInactive(DataService service) {
            if (service == null || service.getDataRequest() == null) {
                return;
            }
            if (services.containsKey(service.getDataRequest())) {
                // Removes the entry only when it is this same instance, so a newer service started
                // for an equal request stays tracked.
                if (services.get(service.getDataRequest()) == service) {
                    services.remove(service.getDataRequest());
                }
            }
        }
        DataService get(DataRequest request) {
            return services.get(request);
        }
        boolean contains(DataRequest request) {
            return services.containsKey(request);
        }
        void remove(DataRequest request) {
            services.remove(request);
        }
        void clear() {
            services.clear();
        }
        Set<DataRequest> getAllRequests() {
            return ((AbstractMap<DataRequest, DataService>) services).keySet();
        }
        int size() {
            return services.size();
        }
        void cancel() {
            for (Iterator<DataRequest> ite = ((AbstractMap<DataRequest, DataService>) services).keySet().iterator(); ite.hasNext();) {
                DataService service = services.get(ite.next());
                if (service != null) {
                    service.cancel();
                }
            }
        }
    }
}
