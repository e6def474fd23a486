// MRAID 1.0 for creatives shown in MRAIDWebView, with the mraid_ext and mraidinternal extensions.
// Each call becomes a mraid://, mraidext:// or mraidinternal:// URL that the app's MRAIDBridge
// handles; calls go one at a time, the next when the app answers nativeCallComplete(). The app
// sends nothing until the page is ready, so the ready event also releases a call made before it.
(function () {
    var state = 'loading', placementType = 'inline', viewable = false, supported = {};
    var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
    var listeners = {}, queue = [], callPending = false;

    function sendNext() {
        if (!callPending && queue.length > 0) {
            callPending = true;
            window.location.href = queue.shift();
        }
    }

    function call(scheme, command, params) {
        var query = [];
        for (var name in params) {
            if (params.hasOwnProperty(name) && params[name] !== undefined && params[name] !== null) {
                query.push(encodeURIComponent(name) + '=' + encodeURIComponent(params[name]));
            }
        }
        queue.push(scheme + '://' + command + (query.length ? '?' + query.join('&') : ''));
        sendNext();
    }

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args || []);
        }
    }

    window.mraid = {
        getVersion: function () { return '1.0'; },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        supports: function (feature) { return supported[feature] === true; },
        getExpandProperties: function () { return expandProperties; },
        setExpandProperties: function (properties) {
            for (var name in properties) {
                if (properties.hasOwnProperty(name)) { expandProperties[name] = properties[name]; }
            }
            if (properties.useCustomClose !== undefined) { window.mraid.useCustomClose(properties.useCustomClose); }
        },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (listener === undefined || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        close: function () { call('mraid', 'close', {}); },
        expand: function (url) { call('mraid', 'expand', {url: url}); },
        open: function (url) { call('mraid', 'open', {url: url}); },
        useCustomClose: function (useCustomClose) {
            expandProperties.useCustomClose = !!useCustomClose;
            call('mraid', 'usecustomclose', {shouldUseCustomClose: !!useCustomClose});
        },
        playVideo: function (url) { call('mraid', 'playvideo', {url: url}); }
    };

    window.mraid_ext = {
        start: function () { call('mraidext', 'start', {}); },
        failedToStart: function () { call('mraidext', 'failedtostart', {}); },
        credit: function (payload, signature) { call('mraidext', 'credit', {payload: payload, signature: signature}); },
        finish: function () { call('mraidext', 'finish', {}); },
        toast: function (message, duration) { call('mraidext', 'toast', {message: message, duration: duration}); },
        report: function (type, params) {
            call('mraidext', 'report', {type: type, params: params ? JSON.stringify(params) : undefined});
        },
        proceed: function () { call('mraidext', 'proceed', {}); }
    };

    // Each answer comes as the event named in MRAIDBridgeSendDataAction, with {callbackId, data}.
    window.mraidinternal = {
        cacheGet: function (callbackId, key) {
            call('mraidinternal', 'cacheGet', {callbackId: callbackId, key: key});
        },
        cacheSet: function (key, value) { call('mraidinternal', 'cacheSet', {key: key, value: value}); },
        cacheRemove: function (key) { call('mraidinternal', 'cacheRemove', {key: key}); },
        getContacts: function (maxContacts, offset, callbackId) {
            call('mraidinternal', 'getcontacts', {maxContacts: maxContacts, offset: offset, callbackId: callbackId});
        },
        getContactPhotos: function (callbackId, contactIds) {
            call('mraidinternal', 'getcontactphotos', {callbackId: callbackId, contactIds: JSON.stringify(contactIds)});
        },
        showFacebookRequestDialog: function (params, callbackId) {
            call('mraidinternal', 'showfacebookrequestdialog', {params: JSON.stringify(params), callbackId: callbackId});
        }
    };

    // Called by the app.
    window.mraidbridge = {
        nativeCallComplete: function () {
            callPending = false;
            sendNext();
        },
        fireReadyEvent: function () {
            window.mraidbridge.nativeCallComplete();
            fire('ready');
        },
        fireErrorEvent: function (message, action) { fire('error', [message, action]); },
        fireChangeEvent: function (properties) {
            if (properties.placementType !== undefined) { placementType = properties.placementType; }
            if (properties.supports !== undefined) { supported = properties.supports; }
            if (properties.viewable !== undefined && properties.viewable !== viewable) {
                viewable = properties.viewable;
                fire('viewableChange', [viewable]);
            }
            if (properties.state !== undefined && properties.state !== state) {
                state = properties.state;
                fire('stateChange', [state]);
            }
        },
        setExpandProperties: function (height, width, useCustomClose) {
            expandProperties.height = parseInt(height, 10);
            expandProperties.width = parseInt(width, 10);
            expandProperties.useCustomClose = useCustomClose === 'true' || useCustomClose === true;
        },
        fireVideoCompletedEvent: function (errorMessage) { fire('videoCompleted', errorMessage === undefined ? [] : [errorMessage]); },
        // Answers an mraidinternal call: {callbackId, data}, which may come more than once.
        fireEvent: function (type, params) { fire(type, [params]); }
    };
})();
