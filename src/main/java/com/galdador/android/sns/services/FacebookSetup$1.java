package com.galdador.android.sns.services;

/*synthetic*/ class FacebookSetup$1 {
}
