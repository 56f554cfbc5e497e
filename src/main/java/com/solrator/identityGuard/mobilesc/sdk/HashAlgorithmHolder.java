package com.solrator.identityGuard.mobilesc.sdk;

/*
* Class to hold the hashing value/algorithm type together
* */
class HashAlgorithmHolder {

    /**
     * No constructor or accessors; both fields are null until code in this package assigns them.
     */
    String challenge;
    HashAlg hashAlgorithm;
}
