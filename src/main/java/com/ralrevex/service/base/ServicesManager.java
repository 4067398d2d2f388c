package com.ralrevex.service.base;

import com.ralrevex.activities.ChooseProcessingActivity;
import com.ralrevex.panels.PanelManager;
import com.ralrevex.service.FaceInHoleService;
import com.ralrevex.service.ShadowService;
import com.ralrevex.service.TextService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one service per panel action and group, the service the OK/cancel panels talk to, and the
 * queue of services whose presets go into the processing chain. A queued service whose panel has
 * a priority above 0 is high priority (its presets come before the stickers), the others are low
 * priority.
 */
public class ServicesManager {
    private static ServicesManager instance;
    private static final List<IService> servicesQueue = new ArrayList<IService>();

    private final Map<String, IService> services = new HashMap<String, IService>();
    private IService currentService;

    public static synchronized ServicesManager instance() {
        if (instance == null)
            instance = new ServicesManager();
        return instance;
    }

    /**
     * Forgets every service, the queue and the current service.
     */
    public void dropAll() {
        services.clear();
        servicesQueue.clear();
        currentService = null;
    }

    /**
     * Puts every service back to its untouched state and empties the queue (revert).
     */
    public void clearServices() {
        for (IService service : services.values())
            if (service instanceof BaseService)
                ((BaseService) service).clear();
        servicesQueue.clear();
    }

    /**
     * Clears and forgets everything (the editor is closing).
     */
    public void clear() {
        clearServices();
        dropAll();
    }

    /**
     * The service for a panel action, made on first use and kept per action and group; null for
     * an action no service handles. Actions: "shadows", "text", "faceinhole".
     */
    public IService getService(ChooseProcessingActivity activity, PanelManager manager, String action, String actionGroup) {
        String key = action + "|" + actionGroup;
        IService service = services.get(key);
        if (service != null)
            return service;
        switch (action) {
            case "shadows":
                service = new ShadowService(activity, manager, action, actionGroup);
                break;
            case "text":
                service = new TextService(activity, manager, action, actionGroup);
                break;
            case "faceinhole":
                service = new FaceInHoleService(activity, manager, actionGroup, action);
                break;
            default:
                return null;
        }
        services.put(key, service);
        return service;
    }

    public IService getCurrentService() {
        return currentService;
    }

    public void setCurrentService(IService service) {
        currentService = service;
    }

    /**
     * Queues the service once; a service already queued keeps its place.
     */
    public static void addToQueue(IService service) {
        if (!servicesQueue.contains(service))
            servicesQueue.add(service);
    }

    /**
     * The live queue: changes to it change the queue itself.
     */
    public static List<IService> getServicesQueue() {
        return servicesQueue;
    }

    public static List<IService> getServicesQueueHighPriority() {
        List<IService> list = new ArrayList<IService>();
        for (IService service : servicesQueue)
            if (priorityOf(service) > 0)
                list.add(service);
        return list;
    }

    public static List<IService> getServicesQueueLowPriority() {
        List<IService> list = new ArrayList<IService>();
        for (IService service : servicesQueue)
            if (priorityOf(service) <= 0)
                list.add(service);
        return list;
    }

    private static int priorityOf(IService service) {
        return (service instanceof BaseService) ? ((BaseService) service).getPriority() : 0;
    }
}
