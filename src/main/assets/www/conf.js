var conf = {"stopUponSslError": true};
